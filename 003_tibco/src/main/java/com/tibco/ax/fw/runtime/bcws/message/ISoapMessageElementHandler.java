/*
 * Declares a handler that is given a SOAP message and one element of it, then can validate, parse
 * with a callback handler, and render that element.
 */
package com.tibco.ax.fw.runtime.bcws.message;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;

public interface ISoapMessageElementHandler {

	public void setSoapMessage(SOAPMessage soapMessage);
	
	public void setHandlingSoapElement(SOAPElement soapElement);

	public boolean isValidAgainsSchema(Schema schema);

	public void parse(CallbackHandler callbackHandler);

	public boolean isHeaderHandler();

	public String getElementAsString();
}
