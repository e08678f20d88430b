package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * Raised when recovery data cannot be set up, read, written or matched.
 */
public class RecoveryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RecoveryException(String msg) {
		super(msg);
	}

	public RecoveryException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
