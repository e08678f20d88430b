package com.tibco.ax.fw.webengine.ddtp;

import com.tibco.ax.fw.util.B2BException;

/**
 * 
 * The class handles DDTP exceptions
 */
public class TunnelException extends B2BException {
	/**
	 * @param string the name of the exception
	 * @param e an exception
	 */
	public TunnelException(String string, Exception e) {
		// Passes both a message and a cause to B2BException; the other constructors pass only one
		// of them.
		super(string, e);
	}

	/**
	 * @param e an exception
	 */
	public TunnelException(Exception e) {
		super(e);
	}

	/**
	 * @param string
	 */
	public TunnelException(String string) {
		super(string);
	}
}
