/*
 * Declares the string keys under which SOAP-over-JMS connection settings, JMS header values and
 * SOAP-JMS header values are stored, plus the SoapAction property name and an XML prolog. Each key
 * equals its own constant name, and every constant of JMSDataConstants is inherited along with
 * them.
 */
package com.tibco.ax.fw.soap;

import com.tibco.plugin.share.jms.impl.JMSDataConstants;

/**
 * 
 * This interface extends JMSDataConstants interface and
 * provides constants for the header and targetNS properties
 * of a SOAP-JMS message for creating and parsing SOAP-JMS messages. 
 *
 */
public interface ISOAPJMSProperties extends JMSDataConstants {
    
    /** JMS headers */
    public static final String SOAPJMSConn_destinationName = "SOAPJMSConn_destinationName";
    public static final String SOAPJMSConn_connectionFactoryName = "SOAPJMSConn_connectionFactoryName";
    public static final String SOAPJMSConn_initialContextFactory = "SOAPJMSConn_initialContextFactory";
    public static final String SOAPJMSConn_jndiURL = "SOAPJMSConn_jndiURL";
    /**
     * These four SOAPJMSHdr_ keys pair with getDeliveryMode, getTimeToLive, getPriority and
     * getReplyToName of ISOAPJMSInboundMessage.
     */
    public static final String SOAPJMSHdr_deliveryMode = "SOAPJMSHdr_deliveryMode";
    public static final String SOAPJMSHdr_timeToLive = "SOAPJMSHdr_timeToLive";
    public static final String SOAPJMSHdr_priority = "SOAPJMSHdr_priority";
    public static final String SOAPJMSHdr_replyToName = "SOAPJMSHdr_replyToName";
    
    /** SOAP JMS Message headers */
    public static final String SOAPJMS_targetService = "SOAPJMS_targetService";
    /**
     * The SOAPJMS_ keys pair one to one with the inbound getters for target service, binding
     * version, content type, SOAP action, fault flag, request IRI, destination type and MEP.
     */
    public static final String SOAPJMS_bindingVersion = "SOAPJMS_bindingVersion";
    public static final String SOAPJMS_contentType = "SOAPJMS_contentType";
    public static final String SOAPJMS_soapAction = "SOAPJMS_soapAction";
    public static final String SOAPJMS_isFault = "SOAPJMS_isFault";
    public static final String SOAPJMS_requestIRI = "SOAPJMS_requestIRI";
    public static final String SOAPJMS_destinationType = "SOAPJMS_destinationType";
    public static final String SOAPJMS_soapMEP = "SOAPJMS_soapMEP";
        
    /**
     * Unlike the keys above, this value differs from its constant name.
     */
    public static final String  BWSOAPAction = "SoapAction";
    /**
     * Ends with CR LF so that whatever is appended starts on a new line, and it declares UTF-8, so
     * the text after it is expected in that encoding.
     */
    public static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
}
