/*
 * Checked management error carrying a message and, optionally, the causing exception.
 */
package com.tibco.ax.fw.jmx;

import com.tibco.ax.fw.util.B2BException;

/**
 * Generic Management Exception
 */
public class MgmtException extends B2BException {
	
	public MgmtException(String msg) {
		super(msg);
	}
	
	public MgmtException(String msg, Exception ex) {
		super(msg, ex);
	}

}
