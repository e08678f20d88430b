/*
 * Management error built from a message, a causing exception, or both, each passed straight to the
 * B2BRuntimeException constructor.
 */
package com.tibco.ax.fw.jmx;

import com.tibco.ax.fw.util.B2BRuntimeException;

/**
 * JMX Exception
 */
public class MgmtRuntimeException extends B2BRuntimeException {

	public MgmtRuntimeException(String text, Exception subexception) {
		super(text, subexception);
	}
	
	public MgmtRuntimeException(Exception subexception) {
		super(subexception);
	}
	
	public MgmtRuntimeException(String message) {
		super(message);
	}

}
