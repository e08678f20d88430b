/*
 * Thrown when a repository's configuration store yields no installation.
 */
package com.tibco.plugin.ax.client;

public class NonBCRepositoryException extends Exception
{
    public NonBCRepositoryException(String s)
	{
		super(s);
	}
}
