/*
 * JAXB-bound MessageData type, held by MessageHeader. It has four child elements, two required and
 * two optional, written in propOrder order and accessed through plain getters and setters.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * ebXML 2.0 MessageData: message id, timestamp, the id of the message referred to and the time to live.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageData", propOrder = { "messageId", "timestamp", "refToMessageId", "timeToLive" })
public class MessageData implements java.io.Serializable {

    // Required MessageId. This class does not generate one, so the caller must set it before
    // marshalling.
    @XmlElement(name = "MessageId", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String messageId;

    // Required. XMLGregorianCalendar writes the value back in its own lexical form.
    @XmlElement(name = "Timestamp", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected XMLGregorianCalendar timestamp;

    // Optional; null omits the RefToMessageId element.
    @XmlElement(name = "RefToMessageId", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected String refToMessageId;

    // Optional; null omits TimeToLive. It is held as an XMLGregorianCalendar, so it is a point in
    // time, not a duration.
    @XmlElement(name = "TimeToLive", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected XMLGregorianCalendar timeToLive;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String value) {
        this.messageId = value;
    }

    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(XMLGregorianCalendar value) {
        this.timestamp = value;
    }

    public String getRefToMessageId() {
        return refToMessageId;
    }

    public void setRefToMessageId(String value) {
        this.refToMessageId = value;
    }

    public XMLGregorianCalendar getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(XMLGregorianCalendar value) {
        this.timeToLive = value;
    }
}
