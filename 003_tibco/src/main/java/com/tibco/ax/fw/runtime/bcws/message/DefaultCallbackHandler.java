package com.tibco.ax.fw.runtime.bcws.message;

import com.tibco.ax.fw.runtime.impl.MessageContext;

/**
 * This is the default callback handler for use by applications that have no
 * need of custom password callback handling
 */
public class DefaultCallbackHandler implements CallbackHandler {

	public DefaultCallbackHandler()
	{
		
	}
	/**
	 * Accepts any callback array without acting on it.
	 */
	public void handle(Callback[] callbacks) {
		
	}
	
	/**
	 * Stays null until setMessageContext is called.
	 */
	protected MessageContext mMessageContext;
	public void setMessageContext(MessageContext messageContext)
	{
		mMessageContext = messageContext;
	}
	public MessageContext getMessageContext()
	{
		return mMessageContext;
	}
}
