/*
 * Holds the JMS header fields and SOAP/JMS user properties of an inbound message next to the
 * message bytes kept by MessageData. The constructor passes the bytes to the superclass and then
 * reads each expected child of the init node once into a map from property name to string. The
 * getters only read that map and convert the strings, so the node is not needed after
 * construction. A property that cannot be read is left out of the map, which each getter turns
 * into null or the fallback value it passes.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.runtime.transport.BoTransportException;
import com.tibco.ax.fw.soap.ISOAPJMSInboundMessage;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * SOAPJMS provider's specific JMS Message details.
 */
public class SOAPJMSMessageData extends MessageData implements ISOAPJMSInboundMessage {

    /**
     * Keys are the fixed names given in init, e.g. "JMSPriority"; values are the element text as
     * strings.
     */
    private Map props = new HashMap();

    /**
     * 
     * @param initNode
     *            The xml node to initialize the message data from.
     * @param msg
     *            The message/document data.
     * @throws BoTransportException
     */
    public SOAPJMSMessageData(XiNode initNode, byte[] msg) throws BoTransportException {
        super(msg);
        init(initNode);
    }

    private void init(XiNode initNode) throws BoTransportException {
        // JMS header fields come from the headers child; operationID and smartID are read from the
        // same child but under the plugin namespace instead of a predefined name constant.
        XiNode header = XiChild.getChild(initNode, JMS_HEADERS_EN);
        set(header, JMS_HEADER_DESTINATION_EN, "JMSDestination");
        set(header, JMS_HEADER_TYPE_EN, "JMSType");
        set(header, JMS_HEADER_CORRELATION_ID_EN, "JMSCorrelationID");
        set(header, JMS_HEADER_DELIVERY_MODE_EN, "JMSDeliveryMode");
        set(header, JMS_HEADER_EXPIRATION_EN, "JMSExpiration");
        set(header, JMS_HEADER_PRIORITY_EN, "JMSPriority");
        set(header, JMS_HEADER_REPLY_TO_EN, "JMSReplyTo");
        set(header, ExpandedName.makeName("http://www.tibco.com/namespaces/tnt/plugins/jms",
                "operationID"), "operationID");
        set(header, ExpandedName.makeName("http://www.tibco.com/namespaces/tnt/plugins/jms",
                "smartID"), "smartID");

        // User properties are matched by local name in the empty namespace, built by en.
        XiNode extra = XiChild.getChild(initNode, JMS_USER_PROPERTIES_EN);

        set(extra, en("SOAPJMS_targetService"), "SOAPJMS_targetService");
        set(extra, en("SOAPJMS_bindingVersion"), "SOAPJMS_bindingVersion");
        set(extra, en("SOAPJMS_contentType"), "SOAPJMS_contentType");
        set(extra, en("SOAPJMS_soapAction"), "SOAPJMS_soapAction");
        set(extra, en("SOAPJMS_isFault"), "SOAPJMS_isFault");
        set(extra, en("SOAPJMS_requestIRI"), "SOAPJMS_requestIRI");
        set(extra, en("SOAPJMS_destinationType"), "SOAPJMS_destinationType");
        set(extra, en("SOAPJMS_soapMEP"), "SOAPJMS_soapMEP");

    }

    private ExpandedName en(String prop) {
        return ExpandedName.makeName("", prop);
    }

    private void set(XiNode header, ExpandedName en, String prop) {
        try {
            // Any exception from the child lookup or the value read, for example when the child is
            // absent, is swallowed so that only this key stays missing instead of failing the
            // whole message.
            props.put(prop, XiChild.getChild(header, en).getStringValue());
        }
        catch (Exception e) {
        }
    }

    public String getDestinationName() {
        return (String) props.get("JMSDestination");
    }

    public int getDeliveryMode() {
        // 0 is passed as the fallback for an absent delivery mode; priority and expiration use the
        // same pattern.
        return StringUtil.stringToInt(props.get("JMSDeliveryMode"), 0);
    }

    public long getTimeToLive() {
        // The value read from the JMSExpiration header is what is returned as the time to live.
        return StringUtil.stringToLong(props.get("JMSExpiration"), 0);
    }

    public int getPriority() {
        return StringUtil.stringToInt(props.get("JMSPriority"), 0);
    }

    public String getReplyToName() {
        return (String) props.get("JMSReplyTo");
    }

    public String getTargetService() {
        return (String) props.get("SOAPJMS_targetService");
    }

    public String getBindingVersion() {
        return (String) props.get("SOAPJMS_bindingVersion");
    }

    public String getSoapContentType() {
        return (String) props.get("SOAPJMS_contentType");
    }

    public URI getSoapAction() {
        // null is passed as the fallback, so a missing SOAPJMS_soapAction yields a null URI.
        return StringUtil.stringToURI(props.get("SOAPJMS_soapAction"), null);
    }

    public boolean isFault() {
        // false is passed as the fallback, so a missing SOAPJMS_isFault means the message is
        // treated as not a fault.
        return StringUtil.stringToBool(props.get("SOAPJMS_isFault"), false);
    }

    public String getRequestIRI() {
        return (String) props.get("SOAPJMS_requestIRI");
    }

    /**
     * Returns the SOAPJMS_destinationType value read in init, or "queue" when it is absent.
     */
    public String getDestinationType() {
        String type = (String) props.get("SOAPJMS_destinationType");
        return type != null ? type : "queue";
    }

    public String getSoapMEP() {
        return (String) props.get("SOAPJMS_soapMEP");
    }

}
