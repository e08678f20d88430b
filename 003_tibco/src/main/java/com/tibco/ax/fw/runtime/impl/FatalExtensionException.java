/*
 * Unchecked exception with the four standard constructor forms, so it carries a message, a cause,
 * both or neither and needs no throws clause.
 */
package com.tibco.ax.fw.runtime.impl;

public class FatalExtensionException extends RuntimeException {

	public FatalExtensionException() {
	}

	public FatalExtensionException(String msg) {
		super(msg);
	}

	public FatalExtensionException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public FatalExtensionException(Throwable cause) {
		super(cause);
	}

}
