/*
 * Failure type for the HTTP client, carrying a message, a cause or both; DefaultInitor in
 * ManagedSocketFactory throws it when no secure wrapper is set.
 */
package com.tibco.ax.fw.webengine.client;

import com.tibco.ax.fw.util.B2BException;

/**
 * Specific exception for HTTP client
 */
public class ClientException extends B2BException {

	private static final long serialVersionUID = 4914859050004692395L;
	public ClientException(String text, Exception subexception) {
		super(text, subexception);
	}
	
	public ClientException(Exception subexception) {
		super(subexception);
	}
	
	public ClientException(String message) {
		super(message);
	}
}
