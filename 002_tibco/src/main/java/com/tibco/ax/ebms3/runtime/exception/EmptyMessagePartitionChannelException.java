/*
 * Runtime exception with no state of its own. Each constructor forwards to the matching
 * EBMS3RuntimeException constructor, and only the three-argument form records an error code.
 */
package com.tibco.ax.ebms3.runtime.exception;

public class EmptyMessagePartitionChannelException extends EBMS3RuntimeException {
	private static final long serialVersionUID = 6845539476770096936L;

	public EmptyMessagePartitionChannelException(Exception subexception) {
		super(subexception);
	}

	public EmptyMessagePartitionChannelException(String message, Exception subexception) {
		super(message, subexception);
	}

	public EmptyMessagePartitionChannelException(String errorCode, String errorMsg, Exception subexception) {
		super(errorCode, errorMsg, subexception);
	}

	public EmptyMessagePartitionChannelException(String message) {
		super(message);
	}
}
