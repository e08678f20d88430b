/*
 * Wraps signing failures and keeps the wrapped exception in originalException instead of as the
 * cause, printing its stack trace after this exception's own.
 */
package com.tibco.ax.ebms3.security;

import java.io.PrintStream;
import java.io.PrintWriter;

public class EBMS3SignatureException extends Exception {
	protected Exception originalException = null;

	public EBMS3SignatureException(Exception e) {
		// The message joins the wrapped message with its cause's message, or "unknown." when there
		// is no cause; e must not be null.
		super(e.getMessage() + ", details: " + (e.getCause() != null ? e.getCause().getMessage() : "unknown."));
		originalException = e;
	}

	public EBMS3SignatureException(String message) {
		super(message);
	}

	public EBMS3SignatureException(String message, Exception e) {
		super(message);
		originalException = e;
	}

	public void printStackTrace() {
		// Holding the System.err lock keeps both traces together against other writers that also
		// lock System.err.
		synchronized (System.err) {
			super.printStackTrace(System.err);
			if (originalException != null) {
				originalException.printStackTrace(System.err);
			}
		}
	}

	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (originalException != null) {
			originalException.printStackTrace(s);
		}
	}

	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (originalException != null) {
			originalException.printStackTrace(s);
		}
	}

	public Exception getOriginalException() {
		return originalException;
	}
}
