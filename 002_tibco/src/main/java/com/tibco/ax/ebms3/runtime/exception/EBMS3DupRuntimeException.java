/*
 * Runtime exception with no state of its own. Each constructor passes straight to the matching
 * EBMS3RuntimeException constructor, so the three-argument form stores only the error code besides
 * the message and cause.
 */
package com.tibco.ax.ebms3.runtime.exception;

public class EBMS3DupRuntimeException extends EBMS3RuntimeException {
	private static final long serialVersionUID = -8964267096766298982L;

	public EBMS3DupRuntimeException(String message) {
		super(message);
	}

	public EBMS3DupRuntimeException(Exception subexception) {
		super(subexception);
	}

	public EBMS3DupRuntimeException(String message, Exception subexception) {
		super(message, subexception);
	}

	public EBMS3DupRuntimeException(String errorCode, String errorMsg, Exception subexception) {
		super(errorCode, errorMsg, subexception);
	}
}
