package com.tibco.ax.fw.soap;

import java.net.URI;

/**
 * 
 * This interface extends ISOAPJMSInboundMessage and provides 
 * methods to set header properties of a SOAP JMS
 * message to be sent to the JMS destination.
 *
 */
public interface ISOAPOutboundMessage extends ISOAPJMSInboundMessage {

    /**
     * @param deliveryMode of JMS message (1 for non-persistent, 2 for persistent delivery)
     */
    public void setDeliveryMode(int deliveryMode) ;

    /**
     * @param timeToLive time to live of the JMS message
     */
    public void setTimeToLive(long timeToLive) ;

    /**
     * @param priority priority of the JMS message
     */
    public void setPriority(int priority);

    /**
     * @param replyToName JMS replyTo destination name.
     */
    public void setReplyToName(String replyToName) ;

    /**
     * @param targetService target service
     */
    public void setTargetService(String targetService);
    
    /**
     * @param bindingVersion Version of the SOAP JMS Binding
     */
    public void setBindingVersion(String bindingVersion) ;

    /**
     * @param soapContentType SOAP message content type
     */
    public void setSoapContentType(String soapContentType);
    
    /**
     * @param soapAction target URI
     */
    public void setSoapAction(URI soapAction);
    
    /** 
     * @param fault Indicates whether the SOAP message is a fault
     */
    public void setFault(boolean fault);
    
    /**
     * @param requestIRI SOAP request IRI
     */
    public void setRequestIRI(String requestIRI);
    
    /**
     * @param destinationType constant: ISOAPJMSInboundMessage.DESTINATION_TYPE_QUEUE or 
     * ISOAPJMSInboundMessage.DESTINATION_TYPE_TOPIC
     */
    public void setDestinationType(String destinationType);
    
    /**
     *  @param soapMEP SOAP Message Exchange Pattern (constant: ISOAPJMSProperties.SOAP_MEP_ONE_WAY, or ISOAPJMSProperties.SOAP_MEP_SOLICIT_RESPONSE)
     */
    public void setSoapMEP(String soapMEP);
    
}
