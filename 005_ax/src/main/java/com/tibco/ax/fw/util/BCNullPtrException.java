/*
 * Unchecked exception whose message names the method that was passed a null parameter.
 */
package com.tibco.ax.fw.util;

public class BCNullPtrException extends BCRuntimeException
{
    public BCNullPtrException(String method) {
        super("null param passed to method: " + method);
    }
}
