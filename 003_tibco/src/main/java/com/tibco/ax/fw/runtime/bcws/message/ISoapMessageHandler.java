package com.tibco.ax.fw.runtime.bcws.message;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPHeader;

import org.w3c.dom.Element;

/**
 * The ISoapMessageHandler interface defines public methods for the SOAP message
 * handler.
 * 
 * It provides the public methods that are implemented as a part of the default
 * soap message handler shipped with the tibco runtime framework.
 */
public interface ISoapMessageHandler {
	public SOAPBody getSOAPBody();

	/**
	 * The index counts direct child nodes of the body, not only elements.
	 */
	public String getSOAPBodyElementAsString(int index);

	public SOAPHeader getSOAPHeader();

	public String getSOAPHeaderElementAsString(int index);

	/**
	 * In the default implementation, a missing header or body reports false, not empty.
	 */
	public boolean isSoapHeaderEmpty();
	
	public boolean isSoapBodyEmpty();
	
	public void addSoapBodyElement(Element node);
	
	public void addSoapBodyElement(String stringXML);
	
	public void addSoapFault(String errorMessage);
	
	public void addSoapFault(Element element);

}
