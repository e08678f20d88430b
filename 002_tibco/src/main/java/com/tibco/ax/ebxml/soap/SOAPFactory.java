/*
 * Creates SOAP wrappers from one shared Axis message factory, either as a new empty message or by
 * parsing an input stream together with its MIME headers. init builds the factory lazily on first
 * use, and every later call reuses it. Failures while creating or parsing a message are wrapped in
 * B2BException.
 */
package com.tibco.ax.ebxml.soap;

import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.util.B2BException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.soap.MessageFactoryImpl;

public class SOAPFactory {

	/**
	 * volatile lets the callers' unlocked null checks see an instance published by init. init
	 * checks again under the class lock, so first calls that race still create only one factory.
	 */
	static volatile MessageFactoryImpl messageFactory = null; 
    
	protected static void init()
	{
		synchronized(SOAPFactory.class) {
			if(messageFactory==null){
		         messageFactory = new MessageFactoryImpl();
			}
		}
	}

   public static SOAP createSOAP() throws B2BException{
	if (
		messageFactory == null) {
		init();
	}
	SOAPMessage message = null;
	try {
		message = messageFactory.createMessage();
	} catch (SOAPException e) {
		throw new B2BException("Error creating SOAP object. ",e);
	}
	SOAP soap = new SOAP(message);
	return soap;
    }
	   
   public static SOAP parseSOAP(GatewayTransport transport, InputStream msg) throws B2BException{
   	SOAPMessage message = null;
	if (messageFactory == null) {
		init();
	}
	
	MimeHeaders mimeHeaders = new MimeHeaders();

	// fetch http header and pass them to the parser
	if (transport.getType().equals("HTTP") ||
			transport.getType().equals("HTTPS") ||
			transport.getType().equals("HTTPSCA")) {
	
		HttpTransport httpTransport = (HttpTransport) transport;		
		HashMap httpHeaders = httpTransport.getHeaders();
	
		Iterator httpHeadersIterator = httpHeaders.keySet().iterator();
		while (httpHeadersIterator.hasNext()) {
			String httpHeaderKey = (String) httpHeadersIterator.next();
			String httpHeaderValue = (String) httpHeaders.get(httpHeaderKey);
			// Double quotes are stripped from each value, so type="text/xml" reaches the parser as
			// type=text/xml.
			httpHeaderValue = httpHeaderValue.replaceAll("\"","");
			mimeHeaders.addHeader(httpHeaderKey, httpHeaderValue);
		}
	}
		
	try {
		message = messageFactory.createMessage(mimeHeaders, msg);
	} catch (SOAPException e) {
		throw new B2BException("Error creating SOAP object. ",e);
	} catch (IOException e) {
		throw new B2BException("Error creating SOAP object. ",e);
	}
	SOAP soap = new SOAP(message);
	return soap;
   	
   }
   
   /**
    * Same as the transport overload, but the caller supplies the headers and they are used
    * unchanged, with no quote stripping.
    */
   public static SOAP parseSOAP(MimeHeaders mimeHeaders, InputStream msg) throws B2BException{
  	SOAPMessage message = null;
	if (messageFactory == null) {
		init();
	}	
	try {
		message = messageFactory.createMessage(mimeHeaders, msg);
	} catch (SOAPException e) {
		throw new B2BException("Error creating SOAP object. ",e);
	} catch (IOException e) {
		throw new B2BException("Error creating SOAP object. ",e);
	}
	SOAP soap = new SOAP(message);
	return soap;
   	
   }
    
}
