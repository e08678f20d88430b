/*
 * Handler for one namespace that serializes a SOAPTag into a SOAP message and deserializes
 * elements, sharing a SOAPMessageContext.
 */
package com.tibco.ax.fw.soap;

import javax.xml.soap.SOAPElement;

public interface SOAPModule {
	public String getNamespace();
	
	public void serialize(SOAP soap, SOAPTag soapTag, SOAPMessageContext soapMessageCtx) throws BCSOAPException;
	
	public void deserialize(String localName, SOAPElement element, SOAPMessageContext soapMessageCtx) throws BCSOAPException;
}
