package com.tibco.ax.ebxml.ebxmltags;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This exception is raised when exceptions occur building EBXML messages
 * 
 * 
 * 
 */

public class EBXMLBuildException extends java.lang.Exception {

	/**
	 * Null when built from a message only. It is kept apart from getCause(), so code that reads
	 * the cause will not see it.
	 */
	protected java.lang.Exception originalException = null;

	/**
	 * Constructor for build exceptions. Wraps an original exception. The
	 * message is prefixed with exception type +" and message "
	 * 
	 * @param wrappedException
	 *            - exception to wrap
	 */
	public EBXMLBuildException(java.lang.Exception wrappedException) {
		// The message reads "<class name> and message <original message>". For example, wrapping
		// an IOException whose message is "closed" gives "java.io.IOException and message closed".
		// A null argument throws NullPointerException here. The wrapped exception is not passed to
		// super, so getCause() stays null and the overrides below print it separately.
		super(wrappedException.getClass().getName() + " and message "
				+ wrappedException.getMessage());
		originalException = wrappedException;
	}

	/**
	 * Constructor for build exceptions.
	 * 
	 * @param msg
	 *            - exception details
	 */
	public EBXMLBuildException(String msg) {
		super(msg);
	}

	/**
	 * Constructor for build exceptions. Wraps an original exception.
	 * 
	 * @param msg
	 *            - exception details
	 * @param wrappedException
	 *            - exception to wrap
	 */
	public EBXMLBuildException(String msg, java.lang.Exception wrappedException) {
		// Only msg becomes the message. The wrapped exception's text shows up only in its own
		// printed trace.
		super(msg);
		originalException = wrappedException;
	}

	/**
	 * Print stack trace for exception and original exception (if wrapped) to
	 * System.err
	 * 
	 */
	public void printStackTrace() {
		// Holding the System.err lock keeps both traces together while other writers that take the
		// same lock wait.
		synchronized (System.err) {
			super.printStackTrace(System.err);
			if (originalException != null){
				originalException.printStackTrace(System.err);
			}
				
		}
	}

	/**
	 * Print stack trace for exception and original exception (if wrapped) to
	 * Print Writer
	 * 
	 * @param pw
	 *            - PrintWriter to print to
	 */
	public void printStackTrace(PrintWriter pw) {
		super.printStackTrace(pw);
		if (originalException != null) {
			originalException.printStackTrace(pw);
		}
	}

	/**
	 * Print stack trace for exception and original exception (if wrapped) to
	 * PrintStream
	 * 
	 * @param ps
	 *            - PrintStream to print to
	 */
	public void printStackTrace(PrintStream ps) {
		super.printStackTrace(ps);
		if ( originalException != null) {
			originalException.printStackTrace(ps);
		}
	}

	/**
	 * Gets original exception (wrapped exception) or null if there is none.
	 * 
	 * @return the original exception (wrapped) or null if there is none.
	 */
	public java.lang.Exception getOriginalException() {
		return originalException;
	}
}
