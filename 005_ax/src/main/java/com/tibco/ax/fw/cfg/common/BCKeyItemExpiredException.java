package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.util.BCSecurityException;

/** Thrown when a user tries to access an expired key item
 * 
 */
public class BCKeyItemExpiredException extends BCSecurityException {
	public BCKeyItemExpiredException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the message together with the underlying cause.
	 */
	public BCKeyItemExpiredException(String msg, Exception cause) {
		super(msg, cause);
	}

	public BCKeyItemExpiredException(Exception e) {
		super(e);
	}
}
