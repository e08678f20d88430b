/*
 * Security exception that carries only a message and no cause.
 */
package com.tibco.ax.fw.util;

public class BCTamperedException extends BCSecurityException
{
    public BCTamperedException(String msg)
    {
        super(msg);
    }
    
}
