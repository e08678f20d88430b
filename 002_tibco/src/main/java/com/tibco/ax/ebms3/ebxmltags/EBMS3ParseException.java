/*
 * Signals a failure while reading an ebMS3 message; this is the checked exception
 * EBMS3Message.unMarshal declares. It can wrap a lower-level exception, which is held in a
 * protected field instead of the standard cause. The printStackTrace overrides therefore add its
 * trace after this one.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.io.PrintStream;
import java.io.PrintWriter;

public class EBMS3ParseException extends java.lang.Exception
{

    public EBMS3ParseException(java.lang.Exception exception)
    {
        // For example, an IllegalStateException with message "bad" yields
        // "java.lang.IllegalStateException and message bad". A null argument fails at getClass
        // with NullPointerException.
        super((new StringBuilder(String.valueOf(exception.getClass().getName()))).append(" and message ").append(exception.getMessage()).toString());
        originalException = null;
        originalException = exception;
    }

    public EBMS3ParseException(String message)
    {
        super(message);
        originalException = null;
    }

    public EBMS3ParseException(String message, java.lang.Exception exception)
    {
        super(message);
        originalException = null;
        originalException = exception;
    }

    public void printStackTrace()
    {
        // The lock on System.err stops other code that locks the stream from printing between the
        // two traces.
        synchronized(System.err)
        {
            super.printStackTrace(System.err);
            if(originalException != null)
                originalException.printStackTrace(System.err);
        }
    }

    public void printStackTrace(PrintWriter printwriter)
    {
        // Same output order as the no-argument form, written to the given writer without locking.
        super.printStackTrace(printwriter);
        if(originalException != null)
            originalException.printStackTrace(printwriter);
    }

    public void printStackTrace(PrintStream printstream)
    {
        super.printStackTrace(printstream);
        if(originalException != null)
            originalException.printStackTrace(printstream);
    }

    public java.lang.Exception getOriginalException()
    {
        // Returns null when only a message string was supplied.
        return originalException;
    }

    protected java.lang.Exception originalException;
}
