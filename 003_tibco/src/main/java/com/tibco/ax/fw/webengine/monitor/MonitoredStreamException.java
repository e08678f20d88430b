package com.tibco.ax.fw.webengine.monitor;

import com.tibco.ax.fw.util.B2BException;

/**
 * Thrown when a Monitored Stream encounters an IO exceptoin that cannot be reported to the client
 *
 */
public class MonitoredStreamException extends B2BException {
	
	/**
	 * MonitoredWebStream never throws this; its notifier failures surface as IOException.
	 */
	public MonitoredStreamException(String text, Exception subexception) {
		super(text, subexception);
	}
	public MonitoredStreamException(Exception subexception) {
		super(subexception);
	}
	public MonitoredStreamException(String message) {
		super(message);
	}

}
