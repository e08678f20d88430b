package com.tibco.ax.ebxml.ebxmltags;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This exception is raised when exceptions occur parsing EBXML messages
 * 
 * 
 */

public class EBXMLParseException extends java.lang.Exception {

    /**
     * Null when built from a message only. It is kept apart from getCause(), so cause-based
     * tooling will not see it.
     */
    protected java.lang.Exception originalException = null;

    /**
     * Constructor for parse exceptions. Wraps an original exception. The
     * message is prefixed with exception type +" and message "
     * 
     * @param wrappedException -
     *            exception to wrap
     */
    public EBXMLParseException(java.lang.Exception wrappedException) {
        // The message reads "<class name> and message <original message>". For example, a
        // SAXException with message "bad" gives "org.xml.sax.SAXException and message bad". A null
        // argument throws NullPointerException.
        super(wrappedException.getClass().getName() + " and message "
                + wrappedException.getMessage());
        originalException = wrappedException;
    }

    /**
     * Constructor for parse exceptions.
     * 
     * @param msg -
     *            exception details
     */
    public EBXMLParseException(String msg) {
        super(msg);
    }

    /**
     * Constructor for parse exceptions. Wraps an original exception.
     * 
     * @param msg -
     *            exception details
     * @param wrappedException -
     *            exception to wrap
     */
    public EBXMLParseException(String msg, java.lang.Exception wrappedException) {
        // Only msg becomes the message. The wrapped exception prints below it in the stack-trace
        // overrides.
        super(msg);
        originalException = wrappedException;
    }

    /**
     * Print stack trace for exception and original exception (if wrapped) to
     * System.err
     * 
     */
    public void printStackTrace() {
        synchronized (System.err) {
            super.printStackTrace(System.err);
            // This if has no braces, so only the next statement is guarded. Add braces before
            // adding more lines under it.
            if (originalException != null)
                originalException.printStackTrace(System.err);
        }
    }

    /**
     * Print stack trace for exception and original exception (if wrapped) to
     * Print Writer
     * 
     * @param pw -
     *            PrintWriter to print to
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
     * @param ps -
     *            PrintStream to print to
     */
    public void printStackTrace(PrintStream ps) {
        super.printStackTrace(ps);
        if (originalException != null) {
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
