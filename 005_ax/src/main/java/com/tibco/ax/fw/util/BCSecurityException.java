/*
 * Unchecked security exception that passes its message, its cause or both straight to
 * BCRuntimeException.
 */
package com.tibco.ax.fw.util;

public class BCSecurityException extends BCRuntimeException
{
    public BCSecurityException(String msg)
    {
        super(msg);
    }

    public BCSecurityException(String msg, Exception cause)
    {
        super(msg, cause);
    }

    public BCSecurityException(Exception exp)
    {
        super(exp);
    }

}
