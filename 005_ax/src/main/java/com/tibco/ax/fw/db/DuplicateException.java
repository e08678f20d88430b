/*
 * Signals a duplicate entry; dupDetect turns it into a true result, and toString gives only the
 * message.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

public class DuplicateException extends B2BException
{
    public DuplicateException(String message)
    {
    	super(message);
    }
    
    public DuplicateException(String message, Exception subException)
    {
    	super(message, subException);
    }

    @Override
    public String toString()
    {
        return getMessage();
    }
}
