/*
 * Lets threads wait on a private monitor until tunnelNotify wakes them all or the timeout passes;
 * a timeout of 0 waits without limit, and interrupts are swallowed.
 */
package com.tibco.ax.fw.util.fcp.server;

public class TunnelNotifier {
	
	private Object o = new Object();

	public void tunnelNotify() {
		synchronized (o) {
			if (o != null) o.notifyAll();
		}
	}
	
	public void tunnelWait() {
		tunnelWait(0L);
	}

	public void tunnelWait(long timeout) {
		try {
			synchronized (o) {
				o.wait(timeout);
			}
		} catch(Exception e ) {}
	}
}
