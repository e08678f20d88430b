/*
 * Exception type of the EDIINT engine, carrying an optional nested exception and an error-info
 * map. The constructors that take a nested exception build the message as the text, a space, then
 * the nested message.
 */
package com.tibco.ax.fw.ediint.util;

import java.util.HashMap;

/**
 * Exception of the EDIINT (AS1/AS2/MIME) engine. Carries an optional nested exception and the
 * error-info map built by ErrorObject.createError.
 */
public class EDIINTException extends Exception
{
    private static final long serialVersionUID = 1L;

    protected Exception mSubException;
    protected HashMap   mErrorInfo;

    public EDIINTException(String message)
    {
        super(message);
    }

    public EDIINTException(String message, HashMap errorInfo)
    {
        super(message);
        mErrorInfo = errorInfo;
    }

    public EDIINTException(String text, Exception subexception)
    {
        // For example, text "Bad MIME" with a cause whose message is "EOF" gives "Bad MIME EOF".
        // Null text gives just "EOF", and a null cause gives "Bad MIME " with a trailing space.
        super(((text == null) ? "" : (text + " "))
              + ((subexception == null) ? "" : subexception.getMessage()));
        mSubException = subexception;
    }

    public EDIINTException(String text, Exception subexception, HashMap errorInfo)
    {
        this(text, subexception);
        mErrorInfo = errorInfo;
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
