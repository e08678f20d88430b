package com.tibco.ax.fw.runtime.bcws.message;

/**
 * This is a callback handler interface used during SoapMessage processing
 */
public interface CallbackHandler {
	/**
	 * Receives the callbacks gathered while a SOAP message is processed; declares no checked
	 * exceptions.
	 */
	public void handle(Callback[] callbacks);
}
