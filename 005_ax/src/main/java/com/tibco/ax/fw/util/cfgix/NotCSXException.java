/*
 * B2BException subtype whose two constructors pass the message and cause straight through.
 */
package com.tibco.ax.fw.util.cfgix;

import com.tibco.ax.fw.util.B2BException;

public class NotCSXException extends B2BException {
	public NotCSXException(String msg) {
		super(msg);
	}

	public NotCSXException(String msg, Exception e) {
		super(msg, e);
	}
}
