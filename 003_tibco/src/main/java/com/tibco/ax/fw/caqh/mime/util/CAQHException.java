/*
 * An EDIINTException that carries an optional wrapped cause and an optional error-info map.
 * Constructors that take a cause merge the cause's message into this exception's own message, and
 * toString returns only that merged message. The printStackTrace overrides print the wrapped
 * cause's trace after this exception's own trace.
 */
package com.tibco.ax.fw.caqh.mime.util;

import com.tibco.ax.fw.ediint.util.EDIINTException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;

public class CAQHException extends EDIINTException
{
	private static final long serialVersionUID = 8466691963768115468L;

    protected Exception mSubException;
    protected HashMap   mErrorInfo;

    public CAQHException(String text, Exception subexception) 
    {
        // Builds the message as text, a space, then the cause's message. For example, "Send
        // failed" with a cause message of "timeout" gives "Send failed timeout", and null text
        // gives "timeout". When the cause has no message, its toString is used instead.
        super((text == null ? "" : text + " ") + (subexception.getMessage() == null ? subexception.toString() : subexception.getMessage()));
        mSubException = subexception;
    }

    public CAQHException(String text, Exception subexception, HashMap errorInfo) 
    {
    	this(text, subexception);
        mErrorInfo = errorInfo;
    }

    public CAQHException(Exception subexception)
    {
        this(null, subexception);
    }

    public CAQHException(Exception subexception, HashMap errorInfo)
    {
        this(null, subexception, errorInfo);
    }

    public CAQHException(String message) 
    {
        super(message);
        // There is no cause here, so printStackTrace prints only this exception's own trace.
        mErrorInfo = null;
    }
    public CAQHException(String message, HashMap errorInfo)
    {
        super(message);
        mErrorInfo = errorInfo;
    }

    public String toString()
    {
        // Leaves out the class name that Throwable.toString would add in front of the message.
        return getMessage(); 
    }

    public static void printCurrentStack(String message)
    {
        try
        {
            throw new Exception(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void printStackTrace()
    {
        super.printStackTrace(System.err);
        if (mSubException != null)
        {
            System.err.println("Subexception stack trace follows:");
            mSubException.printStackTrace();
        }
    }

    public void printStackTrace(PrintStream s)
    {
        super.printStackTrace(s);
        if (mSubException != null)
        {
        	s.println("Subexception stack trace follows:");
            mSubException.printStackTrace(s);
        }
    }

    public void printStackTrace(PrintWriter s)
    {
        super.printStackTrace(s);
        if (mSubException != null)
        {
            s.println("Subexception stack trace follows:");
            mSubException.printStackTrace(s);
        }
    }

    public Exception getSubException()
    {
        return mSubException;
    }

    public HashMap getErrorInfo()
    {
        return mErrorInfo;
    }
}
