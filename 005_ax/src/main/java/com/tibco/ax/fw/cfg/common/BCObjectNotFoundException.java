/*
 * Store-model exception for missing objects; constructors pass a message, a cause, or both to
 * BCObjectModelException.
 */
package com.tibco.ax.fw.cfg.common;

/**
 * Base class for "object not found"-like exceptions
 * 
 */
public class BCObjectNotFoundException extends BCObjectModelException {
	public BCObjectNotFoundException(String msg) {
		super(msg);
	}

	public BCObjectNotFoundException(String msg, Exception cause) {
		super(msg, cause);
	}

	public BCObjectNotFoundException(Exception e) {
		super(e);
	}
}
