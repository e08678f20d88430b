/*
 * Thrown when no repository client is obtained for a URL.
 */
package com.tibco.plugin.ax.client;

public class BCConnectionException extends Exception
{
    public BCConnectionException(String s)
	{
		super(s);
	}
}
