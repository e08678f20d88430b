/*
 * Root element binding for the answer to a status request: RefToMessageId names the message that
 * was asked about, messageStatus gives its status, and an optional Timestamp may follow. The two
 * child elements and the id and version attributes are qualified with the ebXML message header
 * namespace. Every field is a plain holder that JAXB reads and writes directly, and the accessors
 * only copy values in and out.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * ebXML 2.0 StatusResponse: the status of the message asked for, and when it was received.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "refToMessageId", "timestamp" })
@XmlRootElement(name = "StatusResponse", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
public class StatusResponse implements EBXMLTag {

    @XmlElement(name = "RefToMessageId", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String refToMessageId;

    // Optional, unlike RefToMessageId; when it is null, no Timestamp element is written.
    @XmlElement(name = "Timestamp", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected XMLGregorianCalendar timestamp;

    // No namespace is given here, unlike the other attributes, so it is written unqualified; the
    // value is mapped through MessageStatusType.
    @XmlAttribute(name = "messageStatus", required = true)
    protected MessageStatusType messageStatus;

    @XmlAttribute(name = "id", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected String id;

    @XmlAttribute(name = "version", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String version;

    public String getRefToMessageId() {
        return refToMessageId;
    }

    public void setRefToMessageId(String value) {
        this.refToMessageId = value;
    }

    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(XMLGregorianCalendar value) {
        this.timestamp = value;
    }

    public MessageStatusType getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatusType value) {
        this.messageStatus = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getVersion() {
        return version;
    }
}
