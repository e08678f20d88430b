/*
 * Wraps an acquired file lock together with the hashed name used for its file and the name the
 * caller gave. The reuse flag decides whether releasing also closes the lock's channel.
 */
package com.tibco.ax.fw.util.flock;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;

public class LockImpl implements ILock {
	
	private FileLock lockrsc;
	private String name, origName;
	private boolean reuse = false;

	protected LockImpl(FileLock rsc, String name, String origName) {
		this.lockrsc = rsc;
		this.name = name;
		this.origName = origName;
	}
	
	protected void release() {
		try {
			// Any Exception, including an already closed channel, is swallowed, so release and
			// forceBreak throw none.
			lockrsc.release();
			if (!isReuse()) { 
				lockrsc.channel().close();
			}
		} catch (ClosedChannelException e) {
             // ignore
		} catch (Exception e) {
            // ignore
		}
	}
	
	protected void forceBreak() {
		// Clears reuse first so the channel is closed even for a lock marked for reuse.
		setReuse(false);
		release();
		
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getOrigName() {
		return origName;
	}
	
	@Override
	public void setReuse(boolean reuse) {
		this.reuse = reuse;
	}
	
	@Override
	public boolean isReuse() {
		return reuse;
	}
}
