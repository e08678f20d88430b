/*
 * Receives either a response or an exception, each with a context object.
 */
package com.tibco.ax.fw.runtime.transport.interComponent;

public interface MessageCallback
{
	public void receiveResponse (Object response, Object context) ;
	
	public void receiveErrorResponse (Exception excp, Object context) ;
}
