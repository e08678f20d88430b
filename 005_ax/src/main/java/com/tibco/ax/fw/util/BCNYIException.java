/*
 * Unchecked exception whose message is "not yet implemented: " followed by the method name.
 */
package com.tibco.ax.fw.util;

public class BCNYIException extends BCRuntimeException
{
    public BCNYIException(String method) {
        super("not yet implemented: " + method);
    }
}
