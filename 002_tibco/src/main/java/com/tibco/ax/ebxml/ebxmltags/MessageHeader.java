/*
 * JAXB-bound MessageHeader. Parties, CPA and conversation ids, service, action and MessageData are
 * child elements written in propOrder order; id, version and mustUnderstand are attributes.
 * Callers fill it through the setters before marshalling and read it through the getters after
 * unmarshalling, and no field is checked or defaulted here.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebXML 2.0 MessageHeader, the header element every ebXML message carries.
 * DuplicateElimination is an empty element: a non-null value writes it, null leaves it out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "from", "to", "cpaId", "conversationId", "service", "action", "messageData", "duplicateElimination" })
@XmlRootElement(name = "MessageHeader", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
public class MessageHeader implements EBXMLTag {

    // Required sender element; its PartyId list lives in the From object held here.
    @XmlElement(name = "From", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected From from;

    @XmlElement(name = "To", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected To to;

    // Required CPAId, reached through getCPAId and setCPAId, whose capitals differ from the field
    // name.
    @XmlElement(name = "CPAId", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String cpaId;

    // Required ConversationId, written after CPAId.
    @XmlElement(name = "ConversationId", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String conversationId;

    // Required Service element, held as its own type.
    @XmlElement(name = "Service", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected Service service;

    // Required Action, written after Service; reordering propOrder changes the order of the
    // written elements.
    @XmlElement(name = "Action", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String action;

    // Required. getMessageData returns this same object, so changes made through the getter change
    // the header.
    @XmlElement(name = "MessageData", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected MessageData messageData;

    @XmlElement(name = "DuplicateElimination", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected String duplicateElimination;

    @XmlAttribute(name = "id", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected String id;

    @XmlAttribute(name = "version", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String version;

    // Boolean so that null leaves the SOAP mustUnderstand attribute out.
    @XmlAttribute(name = "mustUnderstand", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    protected Boolean mustUnderstand;

    // Returns the held object itself, so edits to its PartyId list change this header.
    public From getFrom() {
        return from;
    }

    public void setFrom(From value) {
        this.from = value;
    }

    public To getTo() {
        return to;
    }

    public void setTo(To value) {
        this.to = value;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String value) {
        this.conversationId = value;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service value) {
        this.service = value;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String value) {
        this.action = value;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public void setMessageData(MessageData value) {
        this.messageData = value;
    }

    public String getDuplicateElimination() {
        return duplicateElimination;
    }

    public void setDuplicateElimination(String value) {
        this.duplicateElimination = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public void setMustUnderstand(Boolean value) {
        this.mustUnderstand = value;
    }

    public String getVersion() {
        return version;
    }

    public String getCPAId() {
        return cpaId;
    }

    public void setCPAId(String value) {
        this.cpaId = value;
    }
}
