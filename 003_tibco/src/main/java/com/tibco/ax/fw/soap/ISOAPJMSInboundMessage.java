package com.tibco.ax.fw.soap;

import java.net.URI;

/**
 * 
 * This interface extends ISOAPJMSProperties interface and
 * provides constants and methods to get header properties
 * of an inound SOAP JMS message to be sent to the JMS 
 * destination.
 *
 */
public interface ISOAPJMSInboundMessage extends ISOAPJMSProperties {

    /** Delivery Mode */
    public static final int DELIVERY_NONPERSISTENT = 1;
    /**
     * getDeliveryMode returns one of these two values. ISOAPOutboundMessage.setDeliveryMode takes
     * the same numbers: 1 for non-persistent, 2 for persistent.
     */
    public static final int DELIVERY_PERSISTENT = 2;

    /** Destination Type */
    public static final String DESTINATION_TYPE_TOPIC = "topic";
    /**
     * getDestinationType and setDestinationType use these exact lowercase strings. Compare them
     * with equals, not by reference.
     */
    public static final String DESTINATION_TYPE_QUEUE = "queue";
    
    /**
     * @return JMS destination name (Queue or Topic)
     */
    public String getDestinationName();

    /**
     * @return JMS persistency mode
     */
    public int getDeliveryMode();

    /**
     * @return JMS Time To Live
     */
    public long getTimeToLive();

    /**
     * @return JMS message priority.
     */
    public int getPriority() ;

    /**
     * @return JMS replyTo destination name
     */
    public String getReplyToName();
    
    /**
     * @return Resource URI of the Target Service
     */
    public String getTargetService();
    
    /**
     * @return Version of the Binding 
     */
    public String getBindingVersion(); 
    
    /**
     * @return SOAP Content Type mime type (e.g. text/xml)
     */
    public String getSoapContentType();

    /**
     * @return SOAP Action IRI
     */
    public URI getSoapAction();

    /**
     * @return SOAP fault indicator (true = fault message, false = application message)
     */
    public boolean isFault();

    /**
     * @return SOAP request IRI
     */
    public String getRequestIRI();

    /**
     * @return Destination Type constant: 
     * ISOAPJMSInboundMessage.DESTINATION_TYPE_QUEUE or
     * ISOAPJMSInboundMessage.DESTINATION_TYPE_TOPIC
     */
    public String getDestinationType();

    /**
     * @return SOAP MEP constant: ISOAPJMSProperties.SOAP_MEP_SOLICIT_RESPONSE or 
     * ISOAPJMSProperties.SOAP_MEP_ONE_WAY
     */
    public String getSoapMEP();
}
