package com.tibco.ax.fw.util;

/**
 * Security exception that wraps a known, intercepted exception.
 */
public class BCKnownSecurityException extends BCSecurityException {

	/**
	 * Constructs BCKnownSecurityException given a message
	 * @param msg - String message
	 */
	public BCKnownSecurityException(String msg)
	{
		// Carries only a message; no cause is recorded.
		super(msg);
	}

	/**
	 * Constructs a BCKnownSecurityException with given message and source exception
	 * @param msg  - String message
	 * @param cause - intercepted exception.
	 */
	public BCKnownSecurityException(String msg, Exception cause)
	{
		// Keeps the intercepted exception as the cause so its stack trace stays available.
		super(msg, cause);
	}
}
