package com.tibco.ax.fw.webengine.monitor;

import com.tibco.ax.fw.util.B2BException;

/**
 * Thrown from a client of MonitoredWebStream's IRequestNotifier to indicate a fatal client exception.
 * Throwing this will cause the MonitoredWebStream to forcibly close prematurely
 *
 */
public class MonitorClientException extends B2BException {
	
	/**
	 * MonitoredWebStream closes the stream and rethrows this as an IOException that carries only
	 * the message; the cause is dropped.
	 */
	public MonitorClientException(String text, Exception subexception) {
		super(text, subexception);
	}
	public MonitorClientException(Exception subexception) {
		super(subexception);
	}
	public MonitorClientException(String message) {
		super(message);
	}
}
