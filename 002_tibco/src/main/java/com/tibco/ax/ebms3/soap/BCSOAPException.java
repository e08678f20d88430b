/*
 * Checked exception that keeps the exception it wraps in its own field instead of as the standard
 * cause. Every printStackTrace overload prints that wrapped trace after its own.
 */
package com.tibco.ax.ebms3.soap;

import java.io.PrintStream;
import java.io.PrintWriter;

public class BCSOAPException extends Exception {

    protected Exception originalException = null;

    public BCSOAPException(Exception e) {
        // The message is the wrapped class name plus its message. For example, an
        // IOException("disk full") gives "java.io.IOException and message disk full". A null e
        // throws NullPointerException here.
        super(e.getClass().getName() + " and message " + e.getMessage());
        originalException = e;
    }

    public BCSOAPException(String message) {
        super(message);
    }

    public BCSOAPException(String message, Exception e) {
        super(message);
        originalException = e;
    }

    public void printStackTrace() {
        synchronized (System.err) {
            super.printStackTrace(System.err);
            if (originalException != null) {
                originalException.printStackTrace(System.err);
            }

        }
    }

    public void printStackTrace(PrintWriter printWriter) {
        super.printStackTrace(printWriter);
        if (originalException != null) {
            originalException.printStackTrace(printWriter);
        }

    }

    public void printStackTrace(PrintStream printStream) {
        super.printStackTrace(printStream);
        if (originalException != null) {
            originalException.printStackTrace(printStream);
        }

    }

    public Exception getOriginalException() {
        return originalException;
    }
}
