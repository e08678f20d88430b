/*
 * Creates or parses SAAJ SOAPMessages through one shared MessageFactory and wraps each in the DOM
 * or StAX subclass of SOAP. Every public method first runs init if no factory exists. init reads
 * the system property bc.xml.parser.type, with DOM as the default. The value StAX, in any case,
 * selects the Axis2 factory, any other value selects the Axis factory, and parserType records the
 * choice. Later calls reuse that factory, so changing the property afterwards has no effect. One
 * parseSOAP overload also builds MIME headers from the HTTP-style headers of a gateway transport
 * before parsing the stream.
 */
package com.tibco.ax.fw.soap;

import com.tibco.ax.fw.runtime.bcws.impl.Utils;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.util.B2BException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis2.saaj.MessageFactoryImpl;

/**
 * 
 * This static class is the point of entry into the SOAP API
 * of the Business Connect Framework.  All SOAP messages
 * should be created and parsed via this class.
 *
 */
public class SOAPFactory {
    static final String XML_PARSER_TYPE = "bc.xml.parser.type";
    public static final String XML_PARSER_TYPE_DOM = "DOM"; 
    public static final String XML_PARSER_TYPE_STAX = "StAX"; 
    
    static final String MESSAGE_FACTORY_IMPLE_AXIS = "org.apache.axis.soap.MessageFactoryImpl";
    static final String MESSAGE_FACTORY_IMPLE_AXIS2 = "org.apache.axis2.saaj.MessageFactoryImpl"; 
    /**
     * volatile, so that the null checks made outside the lock see a factory published by init on
     * another thread.
     */
    static volatile MessageFactory messageFactory=null;
    /**
     * Written only inside init, in the same block that sets messageFactory, and read to choose the
     * SOAP subclass.
     */
    static String parserType;
    
    /**
     * Initialize the SOAP layer
     */
    protected static void init(){
        // Each thread reads the property before locking, but only the first thread to find
        // messageFactory null inside the lock decides the factory.
        String xmlParserFashion = System.getProperty(XML_PARSER_TYPE, XML_PARSER_TYPE_DOM);
        if (xmlParserFashion.equalsIgnoreCase(XML_PARSER_TYPE_STAX)) {
	        synchronized (SOAPFactory.class) {
	            // This second null check inside the lock keeps concurrent first callers from
	            // creating two factories or overwriting parserType.
	            if ( messageFactory == null ) {
	            	parserType=XML_PARSER_TYPE_STAX;
	            	messageFactory=new MessageFactoryImpl();   
	            }
	        }        	
        } else {
	        synchronized (SOAPFactory.class) {
	            if ( messageFactory == null ) {
	            	parserType=XML_PARSER_TYPE_DOM;
	            	messageFactory=new org.apache.axis.soap.MessageFactoryImpl();   	
	            }
	        }  
        }
    }

    public static String getParserType(){
        if(messageFactory == null){
            init();
        }
        return parserType;
    }


    public static SOAP createSOAP() {
        if(messageFactory == null){
            init();
        }
        SOAPMessage message = null;
        SOAP soap=null;
        try {
            message = messageFactory.createMessage();
        } 
        catch (SOAPException e) {
        	e.printStackTrace();
            String errorCode= Utils.getErrorCode("BCWS-193420");
            String[] params = {e.getMessage()};
			String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
            throw new BCSOAPException(errorCode, errorMsg, null, errorMsg,null);
        }
        // Compared without regard to case, although init stores only the two exact constants.
        if(parserType.equalsIgnoreCase(XML_PARSER_TYPE_STAX)){
        	soap = new com.tibco.ax.fw.soap.stax.SOAP(message);
        }else {
        	soap = new com.tibco.ax.fw.soap.dom.SOAP(message);
        }
        return soap;
    }

    public static SOAP parseSOAP(GatewayTransport transport, InputStream msg)
    throws B2BException{
        SOAPMessage message = null;
        
        if(messageFactory == null){
            init();
        }
        
        MimeHeaders mimeHeaders = new MimeHeaders();
        // Only HTTP, HTTPS, HTTPSCA and SFWS transports are cast to HttpTransport and contribute
        // headers; any other type parses with empty MIME headers.
        if(transport.getType().equals("HTTP") 
                || transport.getType().equals("HTTPS")
				|| transport.getType().equals("HTTPSCA")
                || transport.getType().equals("SFWS")) {
            HttpTransport httpTransport = (HttpTransport)transport;
            HashMap httpHeaders = httpTransport.getHeaders();
            Iterator httpHeadersIterator = httpHeaders.keySet().iterator();
            while(httpHeadersIterator.hasNext()){
                String httpHeaderKey = (String) httpHeadersIterator.next();
                String httpHeaderValue = (String) httpHeaders.get(httpHeaderKey);
                //remove double quotes before adding to mime headers
                httpHeaderValue = httpHeaderValue.replaceAll("\"","");
                // For example, a header value of "urn:a" in quotes is passed on as urn:a. Every
                // quote in the value is removed, not just the outer pair.
                mimeHeaders.addHeader(httpHeaderKey, httpHeaderValue);
            }
        }

        try{
            // Both SAAJ and IO failures become B2BException here, whereas createSOAP() throws
            // BCSOAPException.
            message = messageFactory.createMessage(mimeHeaders, msg);
        } catch (SOAPException e) {
            throw new B2BException("Error creating SOAP object. ",e);
        } catch (IOException e) {
            throw new B2BException("Error creating SOAP object. ",e);
        }
 
        SOAP soap=null;
        if(parserType.equalsIgnoreCase(XML_PARSER_TYPE_STAX)){
        	soap = new com.tibco.ax.fw.soap.stax.SOAP(message);
        }else {
        	soap = new com.tibco.ax.fw.soap.dom.SOAP(message);
        }
        return soap;        
    }

    /**
     * Encodes the string with the platform default charset through getBytes() and delegates; a
     * null string passes a null stream on.
     */
    public static SOAP parseSOAP(MimeHeaders mimeHeaders, String xmlstring)
    throws B2BException{
        ByteArrayInputStream bio = null;
        if(xmlstring!=null){
            bio = new ByteArrayInputStream(xmlstring.getBytes());
        }
        return parseSOAP(mimeHeaders,bio);
    }
    
    public static SOAP parseSOAP(MimeHeaders mimeHeaders, InputStream msg)
    throws B2BException{
        SOAPMessage message = null;
        
        if(messageFactory == null){
            init();
        }

        try{
            message = messageFactory.createMessage(mimeHeaders, msg);
        } catch (SOAPException e) {
            throw new B2BException("Error creating SOAP object. ",e);
        } catch (IOException e) {
            throw new B2BException("Error creating SOAP object. ",e);
        }

        SOAP soap=null;
        if(parserType.equalsIgnoreCase(XML_PARSER_TYPE_STAX)){
        	soap = new com.tibco.ax.fw.soap.stax.SOAP(message);
        }else {
        	soap = new com.tibco.ax.fw.soap.dom.SOAP(message);
        }
        return soap;        
    }

    /**
     * Wraps an existing message without parsing, but still runs init so that parserType is set.
     */
    public static SOAP createSOAP(SOAPMessage soapMessage)
    throws B2BException{
        if(messageFactory == null){
            init();
        }
        SOAP soap=null;
        if(parserType.equalsIgnoreCase(XML_PARSER_TYPE_STAX)){
        	soap = new com.tibco.ax.fw.soap.stax.SOAP(soapMessage);
        }else {
        	soap = new com.tibco.ax.fw.soap.dom.SOAP(soapMessage);
        }
        return soap;       
    }    
 
}
