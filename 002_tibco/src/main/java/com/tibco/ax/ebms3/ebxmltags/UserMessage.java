/*
 * Binds an ebMS3 UserMessage for JAXB. Five child elements are marshalled in the order
 * MessageInfo, PartyInfo, CollaborationInfo, MessageProperties, PayloadInfo, followed by the mpc
 * attribute. Each has a plain getter and setter. The getters return each field exactly as it was
 * unmarshalled or set, with no defaults applied.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebMS3 UserMessage: a business message with its parties, collaboration, properties and payloads.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserMessage", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", propOrder = { "messageInfo", "partyInfo", "collaborationInfo", "messageProperties", "payloadInfo" })
public class UserMessage implements EBMS3Tag {

    // MessageInfo, PartyInfo and CollaborationInfo are marked required, but that flag only shapes
    // a generated schema. Unmarshalling does not reject a message that lacks them, so their
    // getters can return null.
    @XmlElement(name = "MessageInfo", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", required = true)
    protected MessageInfo messageInfo;

    @XmlElement(name = "PartyInfo", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", required = true)
    protected PartyInfo partyInfo;

    @XmlElement(name = "CollaborationInfo", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", required = true)
    protected CollaborationInfo collaborationInfo;

    // Null when the message has no MessageProperties; PayloadInfo below follows the same rule.
    @XmlElement(name = "MessageProperties", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected MessageProperties messageProperties;

    @XmlElement(name = "PayloadInfo", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected PayloadInfo payloadInfo;

    // The mpc attribute; null when absent, since no default is applied here.
    @XmlAttribute(name = "mpc")
    protected String mpc;

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(MessageInfo value) {
        // The setters keep a reference to the object they are given, so later changes to that
        // object show when this message is marshalled.
        this.messageInfo = value;
    }

    public PartyInfo getPartyInfo() {
        return partyInfo;
    }

    public void setPartyInfo(PartyInfo value) {
        this.partyInfo = value;
    }

    public CollaborationInfo getCollaborationInfo() {
        return collaborationInfo;
    }

    public void setCollaborationInfo(CollaborationInfo value) {
        this.collaborationInfo = value;
    }

    public MessageProperties getMessageProperties() {
        return messageProperties;
    }

    public void setMessageProperties(MessageProperties value) {
        this.messageProperties = value;
    }

    public PayloadInfo getPayloadInfo() {
        return payloadInfo;
    }

    public void setPayloadInfo(PayloadInfo value) {
        this.payloadInfo = value;
    }

    public String getMpc() {
        return mpc;
    }

    public void setMpc(String value) {
        this.mpc = value;
    }
}
