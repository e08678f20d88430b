/*
 * Hands out named locks that shut out both other threads of this process and other processes. Each
 * name pairs an in-memory LockSync with an OS file lock on the file prefix plus name in refdir.
 * Caller names are hashed into file names. Acquiring waits on the LockSync until no thread here
 * holds the name and then locks the file; releaseLock and breakLock undo both steps and wake the
 * threads that wait. The regions map, guarded by synchronizing on it, keeps a LockSync only while
 * some thread holds or waits for its name.
 */
package com.tibco.ax.fw.util.flock;

import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * The FLock represents a process specific lock manager implementation.
 */
public class FLock implements IFLock {
	
	/**
	 * A failed open or a closed channel is retried after RETRYINTV ms; with RETRY 3 a name gets up
	 * to four attempts.
	 */
	private static final int RETRY = 3;
	private static final int RETRYINTV = 300;
	private File refdir;
	private String pfx;
	private long serial = 0;
	private BCTrace mTrace;
	
	private volatile Map<String, LockSync> regions = new HashMap<String, LockSync>();
	
	protected FLock() { super(); }
	
	/**
	 * Constructor
	 * @param appId application id, used as prefix of the lock file names.
	 * @param refdir reference directory where the lock files generated into
	 * @param trace the trace instance to use
	 * @throws B2BException in case of locking issues.
	 */
	protected FLock(String appId, File refdir, BCTrace trace) throws B2BException { 
		super();
		pfx = appId + "_";
		this.refdir = refdir;
		mTrace = trace;
		cleanup();
	}
	
	/**
	 * Creates a new generated lock.
	 * @return a lock instance
	 * @throws B2BException in case of locking issues.
	 */
	@Override
	public ILock getLock() throws B2BException {
		return createLock();
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.flock.IFLock#getLock(java.lang.String)
	 */
	@Override
	public ILock getLock(String name) throws B2BException {
		return getLockWithName(name);
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.flock.IFLock#getLock(java.lang.String, boolean)
	 */
	@Override
	public ILock getLock(String name, boolean block) throws B2BException {
		return getLockWithName(name, block, false);
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.flock.IFLock#releaseLock(com.tibco.ax.fw.util.flock.ILock)
	 */
	@Override
	public void releaseLock(ILock lock) {
		try {
			if (lock!=null) { 
				((LockImpl)lock).release();
				// A reused lock keeps its file and open channel; otherwise the lock file is
				// deleted.
				if (!lock.isReuse()) {
					File f = new File(refdir, pfx + lock.getName());
					f.delete();
				}
			}
		} catch(Exception e) {
			if (mTrace.isError())
				mTrace.error("Error during releasing lock '" + lock.getOrigName() + "' :" + e.getMessage());
		}
		finally {
			if (lock != null) {
				synchronized(regions) {
					// Runs even if the release failed, so the in-process hold is dropped and
					// waiting threads are woken. The LockSync leaves regions once no thread holds
					// or waits for the name.
					LockSync syncer = getSyncer(lock.getName());
					
					syncer.setUsed(false);
					syncer.removeUser();
					if (syncer.getUser() == 0) releaseSyncer(syncer);
					
					synchronized(syncer) {
						syncer.notifyAll();
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.flock.IFLock#breakLock(com.tibco.ax.fw.util.flock.ILock)
	 */
	@Override
	public void breakLock(ILock lock) {
		try {
			// Unlike releaseLock, this keeps the file but closes the channel even for a reused
			// lock.
			if (lock!=null) ((LockImpl)lock).forceBreak();
		} catch(Exception e) {
			if (mTrace.isError())
				mTrace.error("Error during breaking lock '" + lock.getOrigName() + "' :" + e.getMessage());
		}
		finally {
			if (lock != null) {
				synchronized(regions) {
					LockSync syncer = getSyncer(lock.getName());
					
					syncer.setUsed(false);
					syncer.removeUser();
					if (syncer.getUser() == 0) releaseSyncer(syncer);
					
					synchronized(syncer) {
						syncer.notifyAll();
					}
				}
			}
		}
	}
	
	private ILock createLock() throws B2BException {
		try {
			
			// Each call takes a new serial name such as srl0 or srl1, which is then hashed like
			// any name a caller gives.
			String name = "srl" + getNext();
			name = name.replaceAll("\\\\", "_0");
			name = name.replaceAll("\\/", "_1");
			
			return getLockWithName(name);

		} catch(Exception e) {
			if (mTrace.isError()) 
				mTrace.error("Lock could not be created");
			throw new B2BException("Lock could not be created", e);
		}
	}
	
	private ILock getLockWithName(String name) throws B2BException {
		return getLockWithName(name, true, false);
	}
	
	private ILock getLockWithDerivedName(String orignm, boolean block) throws B2BException {
		return getLockWithName(orignm, block, true);
	}
	
	private ILock getLockWithName(String origName, boolean block, boolean derivedName) throws B2BException {
		// Caller names are hashed; names already taken from lock file names (derivedName true) are
		// used as they are.
		String name = getName(origName, derivedName);
		
		File f = new File(refdir, pfx + name);
		LockSync syncer = null;
		int x = RETRY;
		boolean more = false;
		do {
			try {
				// rws mode creates the file if it is absent; a FileNotFoundException, e.g. when
				// refdir is missing, is retried.
				RandomAccessFile raf = new RandomAccessFile(f, "rws");
				FileLock fl = null;
				boolean owned = false;
				try {
					synchronized (regions) {
						syncer = getSyncer(name);
						// Counting this thread as a user first keeps the LockSync in regions while
						// the thread waits below.
						syncer.addUser();
					}
					synchronized (syncer) {
						// Only one thread of this process holds a name at a time. Channel locks
						// are held per JVM, and an overlapping request from the same JVM throws
						// instead of waiting.
						while (syncer.isUsed())
							syncer.wait();
						syncer.setUsed(true);
						owned = true;
						
						// With block set, this waits for other processes to let go of the file;
						// otherwise tryLock returns null at once if one of them holds it.
						fl = block ? raf.getChannel().lock() : raf
							.getChannel().tryLock();
					}
					if (fl == null) {
						// another process holds the file locked: it stays
						try {
							raf.getChannel().close();
							raf.close();
						} catch (Exception e) {}
						finally {
							synchronized(regions) {
								syncer.setUsed(false);
								syncer.removeUser();
								if (syncer.getUser() == 0) releaseSyncer(syncer);
							}
							synchronized(syncer) {
								syncer.notifyAll();
							}
						}
						// A non-blocking request lost to another process returns null after the
						// in-process hold is undone.
						return null;
					}
				} catch(AsynchronousCloseException aex) {
					// A channel closed during the lock call is retried; after the last attempt the
					// loop ends and null is returned.
					abandon(raf, syncer, owned);
					delay();
					more = x-- > 0;
					continue;
				} catch(ClosedChannelException ccex) {
					abandon(raf, syncer, owned);
					delay();
					more = x-- > 0;
					continue;
				} catch(Exception e) {
					abandon(raf, syncer, owned);
					// Other errors undo the hold and surface as a B2BException through the outer
					// catch.
					throw e;
				}
				return new LockImpl(fl, name, origName);
			} catch(FileNotFoundException fne) {
				delay();
				more = x-- > 0;
				if (!more) {
					throw new B2BException("Lock creation failed for'" + origName + "'");
				}
			} catch (Exception e) {
				String msg = "Lock creation failed for'" + origName + "'";
				throw new B2BException(msg, e);
			}
		} while(more);
	
		return null;
	}
	
	private String getName(String origName, boolean derivedName) {
		return derivedName ? origName : deriveKey(origName);
	}

	private String deriveKey(String key) {
		try {
			// Base64-encodes the key's SHA-1 digest and turns slashes into dashes, giving a
			// 28-character name usable as a file name whatever characters the key holds; returns
			// null if this fails.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(key.getBytes());
			return normalize(Base64.encode(md.digest()));
		} catch (Exception e) {
			return null;
		}
	}
	
	private String normalize(String name) {
		return name.replaceAll("\\/", "-");
	}

	private LockSync getSyncer(String name) {
		LockSync syncer = null;
		// Every caller holds the regions monitor; the LockSync is created on first use of a name.
		if ((syncer = regions.get(name)) == null) {
			regions.put(name, syncer = new LockSync(name));
		}
		return syncer;
	}
	
	private void releaseSyncer(LockSync syncer) {
		regions.remove(syncer.getName());
	}
	
	/**
	 * owned says whether this thread had set the used flag, so a thread that failed before taking
	 * the name does not clear another thread's hold.
	 */
	private void abandon(RandomAccessFile raf, LockSync syncer, boolean owned) {
		try {
			raf.close();
		} catch (Exception e) {}
		synchronized(regions) {
			if (owned) syncer.setUsed(false);
			syncer.removeUser();
			if (syncer.getUser() == 0) releaseSyncer(syncer);
		}
		synchronized(syncer) {
			syncer.notifyAll();
		}
	}
	
	private synchronized long getNext() {
		return serial++;
	}
	
	private void delay() {
		try {
			Thread.sleep(RETRYINTV);
		} catch(Exception e) {}
	}
	
	/**
	 * A missing or unreadable refdir leaves nothing to clean. Each file with this prefix is tried
	 * without blocking under its stored name. A file another process holds yields null and stays;
	 * the others are locked and released, which deletes them.
	 */
	private void cleanup() throws B2BException {
		File[] locks = refdir.listFiles();
		if (locks == null) return;
		for (int x=0; x<locks.length; x++) {
			String name = locks[x].getName();
			if (name.startsWith(pfx)) { 
				ILock lock = getLockWithDerivedName(name.substring(pfx.length()), false);
				if (lock != null)  releaseLock(lock);
			}
		}
	}
	
	/**
	 * Per-name state in this process: used marks a thread holding the name, and user counts
	 * threads that hold or wait for it. Changes happen under the regions monitor or this object's
	 * own.
	 */
	private class LockSync {
		
		private String name = null;
		private boolean used = false;
		private long user = 0;
		
		private LockSync(String name) {
			this.name = name;
		}

		private String getName() {
			return name;
		}
		private boolean isUsed() {
			return used;
		}
		private void setUsed(boolean used) {
			this.used = used;
		}
		public long removeUser() {
			return user--;
		}
		public void addUser() {
			user++;
		}
		public long getUser() {
			return user;
		}
	}

	@Override
	public int getUsers() {
		synchronized(regions) {
			return regions.size();
		}
	}
}
