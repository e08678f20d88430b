/*
 * Signals EBICS security errors through BCRuntimeException, passing a message, a cause, or both
 * straight to its constructors.
 */
package com.tibco.ax.fw.util;

/**
 * Exception raised for EBICS security errors.
 */
public class EbicsSecurityException extends BCRuntimeException {

	public EbicsSecurityException(String s) {
		super(s);
	}
	
	public EbicsSecurityException(String s, Exception cause) {
		super(s, cause);
	}
	
	public EbicsSecurityException(Exception e) {
		super(e);
	}	
}
