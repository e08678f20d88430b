package com.tibco.ax.ebms3.soap;

import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.util.B2BException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.apache.axiom.soap.SOAPProcessingException;
import org.apache.axis2.saaj.MessageFactoryImpl;

/**
 * Static helper that builds SOAP wrappers from one MessageFactoryImpl shared by all callers and
 * created on first use.
 */
public class SOAPFactory {
	
	/**
	 * Null until the first init call. After that it is never replaced, only reconfigured by
	 * the methods that take a SOAP version.
	 */
	static MessageFactoryImpl messageFactory = null;

	/**
	 * The null test is repeated inside the lock, so only the first caller creates the factory.
	 * Later calls leave it as it is.
	 */
	protected static void init() {

		// Simple thread safe implementation of a messageFactory
		synchronized (SOAPFactory.class) {
			if (messageFactory == null) {
				messageFactory = new MessageFactoryImpl();
			}
		}
	}
	
	/**
	 * The version is applied only when this call creates the factory. If the factory already
	 * exists, the argument is ignored.
	 */
	protected static void init(String soapVersion) {

		// Simple thread safe implementation of a messageFactory
		synchronized (SOAPFactory.class) {
			if (messageFactory == null) {
				messageFactory = new MessageFactoryImpl();
				messageFactory.setSOAPVersion(soapVersion);
				
			}
		}
	}


	/**
	 * Create a SOAP message with the shared message factory.
	 * 
	 * @return SOAP object
	 * @throws B2BException
	 */
	public static SOAP createSOAP() throws B2BException {
		if (messageFactory == null) {
			init();
		}
		SOAPMessage message = null;
		try {
			message = messageFactory.createMessage();
		} catch (javax.xml.soap.SOAPException e) {
			throw new B2BException("Error creating SOAP object. ", e);
		}
		SOAP soap = new SOAP(message);
		return soap;
	}
	
	/**
	 * Create a SOAP message of the given version.
	 * @param soapVersion the version of soap
	 * @return SOAP object
	 * @throws B2BException
	 */
	public static SOAP createSOAP(String soapVersion) throws B2BException {
		SOAPMessage message = null;
		synchronized (SOAPFactory.class) {
			if (messageFactory == null) {
				init(soapVersion);
			}
			else{
				// This sets the version on the shared factory. It therefore applies to every later
				// createMessage call from any method here, not just this one.
				messageFactory.setSOAPVersion(soapVersion);
			}
			try {
				message = messageFactory.createMessage();
			} catch (javax.xml.soap.SOAPException e) {
				throw new B2BException("Error creating SOAP object. ", e);
			} 
		}
		SOAP soap = new SOAP(message);
		return soap;
	}
	/**
	 * Parse a SOAP message, using the HTTP headers of the transport
	 * (with quotes removed) as mime headers.
	 * @param transport
	 * @param msg
	 * @return  SOAP object
	 * @throws B2BException
	 */
	public static SOAP parseSOAP(GatewayTransport transport, InputStream msg) throws B2BException {
		SOAPMessage message = null;
		if (messageFactory == null) {
			init();
		}
		MimeHeaders mimeHeaders = new MimeHeaders();
		// Headers are copied only for the three HTTP transport types. Any other transport parses
		// with empty mime headers. The cast relies on these types being HttpTransport.
		if(transport.getType().equals("HTTP") 
				|| transport.getType().equals("HTTPS")
				|| transport.getType().equals("HTTPSCA")){
			HttpTransport httpTransport = (HttpTransport)transport;
			HashMap httpHeaders = httpTransport.getHeaders();
			Iterator httpHeadersIterator = httpHeaders.keySet().iterator();
			while(httpHeadersIterator.hasNext()) {
				String httpHeaderKey = (String)httpHeadersIterator.next();
				String httpHeaderValue = (String)httpHeaders.get(httpHeaderKey);
				// Every double quote is removed from each value, e.g. type="text/xml" becomes
				// type=text/xml.
				httpHeaderValue = httpHeaderValue.replaceAll("\"","");
				mimeHeaders.addHeader(httpHeaderKey, httpHeaderValue);
			}
		}
		try {
			message = messageFactory.createMessage(mimeHeaders, msg);
		} catch (javax.xml.soap.SOAPException e) {
			throw new B2BException("Error creating SOAP object. ", e);
		} catch (java.io.IOException e) {
			throw new B2BException("Error creating SOAP object. ", e);
		}
		SOAP soap = new SOAP(message);
		return soap;
	}
	
	/**
	 * Parse a SOAP message, using the HTTP headers of the transport as mime headers.
	 * @param transport
	 * @param msg
	 * @param soapVersion
	 * @return  SOAP object
	 * @throws B2BException
	 */
	public static SOAP parseSOAP(GatewayTransport transport, InputStream msg, String soapVersion) throws B2BException {
		SOAPMessage message = null;
		if (messageFactory == null) {
			// Called only when no factory exists yet. The version is applied again below,
			// just before parsing.
			init(soapVersion);
		}
		MimeHeaders mimeHeaders = new MimeHeaders();
		if(transport.getType().equals("HTTP") 
				|| transport.getType().equals("HTTPS")
				|| transport.getType().equals("HTTPSCA")){
			
			HttpTransport httpTransport = (HttpTransport)transport;
			
			HashMap httpHeaders = httpTransport.getHeaders();
			Iterator httpHeadersIterator = httpHeaders.keySet().iterator();
			while(httpHeadersIterator.hasNext()) {
				String httpHeaderKey = (String)httpHeadersIterator.next();
				String httpHeaderValue = (String)httpHeaders.get(httpHeaderKey);
				// Unlike the two-argument overload, values keep their quotes.
				mimeHeaders.addHeader(httpHeaderKey, httpHeaderValue);
			}
			
			
		}
		try {
			synchronized (SOAPFactory.class) {
				messageFactory.setSOAPVersion(soapVersion);
				message = messageFactory.createMessage(mimeHeaders, msg);
			}
		} catch (javax.xml.soap.SOAPException e) {
			throw new B2BException("Error creating SOAP object. ", e);
		} catch (java.io.IOException e) {
			throw new B2BException("Error creating SOAP object. ", e);
		} catch(SOAPProcessingException e){
			throw new B2BException("Error creating SOAP object. ", e);
		}
		SOAP soap = new SOAP(message);
		return soap;
	}
	
	/**
	 * Parse a SOAP message with the given mime headers.
	 * @param mimeHeaders
	 * @param msg
	 * @return SOAP object
	 * @throws B2BException
	 */
	public static SOAP parseSOAP(MimeHeaders mimeHeaders, InputStream msg) throws B2BException {
		SOAPMessage message = null;
		if (messageFactory == null) {
			init();
		}
		try {
			message = messageFactory.createMessage(mimeHeaders, msg);
		} catch (javax.xml.soap.SOAPException e) {
			throw new B2BException("Error creating SOAP object. ", e);
		} catch (java.io.IOException e) {
			throw new B2BException("Error creating SOAP object. ", e);
		}
		SOAP soap = new SOAP(message);
		return soap;
	}
	
	/**
	 * Parse a SOAP message with the given mime headers.
	 * @param mimeHeaders
	 * @param msg
	 * @param soapVersion
	 * @return SOAP object
	 * @throws B2BException
	 */
	public static SOAP parseSOAP(MimeHeaders mimeHeaders, InputStream msg, String soapVersion) throws B2BException {
		SOAPMessage message = null;
		if (messageFactory == null) {
			// Creates the factory if it does not exist yet.
			init(soapVersion);
		}
		try {
			synchronized (SOAPFactory.class) {
				messageFactory.setSOAPVersion(soapVersion);
				message = messageFactory.createMessage(mimeHeaders, msg);
			}
		} catch (javax.xml.soap.SOAPException e) {
			throw new B2BException("Error creating SOAP object. ", e);
		} catch (java.io.IOException e) {
			throw new B2BException("Error creating SOAP object. ", e);
		} catch(SOAPProcessingException e){
			throw new B2BException("Error creating SOAP object. ", e);
		}
		SOAP soap = new SOAP(message);
		return soap;
	}

}
