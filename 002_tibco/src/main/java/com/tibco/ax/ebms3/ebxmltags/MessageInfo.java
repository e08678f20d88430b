/*
 * Binds the ebMS3 MessageInfo element, written as Timestamp, MessageId and the optional
 * RefToMessageId, in that order. RefToMessageId carries the id of another message, while MessageId
 * is this message's own.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * ebMS3 MessageInfo: timestamp, message id and the id of the message referred to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageInfo", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", propOrder = { "timestamp", "messageId", "refToMessageId" })
public class MessageInfo implements EBMS3Tag {

    // Kept as XMLGregorianCalendar, so the xsd:dateTime text round-trips with its timezone as
    // read.
    @XmlElement(name = "Timestamp", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", required = true)
    protected XMLGregorianCalendar timestamp;

    @XmlElement(name = "MessageId", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", required = true)
    protected String messageId;

    // Optional, so null omits RefToMessageId. That is how a message that points to no other is
    // written.
    @XmlElement(name = "RefToMessageId", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected String refToMessageId;

    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(XMLGregorianCalendar value) {
        this.timestamp = value;
    }

    // Returns the id exactly as read or set, with no trimming or check.
    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String value) {
        this.messageId = value;
    }

    public String getRefToMessageId() {
        return refToMessageId;
    }

    public void setRefToMessageId(String value) {
        this.refToMessageId = value;
    }
}
