/*
 * Base store-model exception; each constructor passes a message, a cause, or both straight to
 * BCRuntimeException.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.util.BCRuntimeException;

/**
 * Base class for store related exceptions
 * 
 */
public class BCObjectModelException extends BCRuntimeException {
	public BCObjectModelException(String msg) {
		super(msg);
	}

	public BCObjectModelException(Exception e) {
		super(e);
	}

	public BCObjectModelException(String msg, Exception e) {
		super(msg, e);
	}
}
