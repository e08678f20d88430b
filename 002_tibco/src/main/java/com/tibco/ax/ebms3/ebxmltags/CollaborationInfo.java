/*
 * Holds the collaboration part of an ebMS3 user message header. propOrder fixes the written order
 * as AgreementRef, Service, Action, ConversationId, whatever order the setters are called in.
 * AgreementRef and Service are nested bound types, while Action and ConversationId are plain text
 * elements.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebMS3 CollaborationInfo: agreement, service, action and conversation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollaborationInfo", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", propOrder = { "agreementRef", "service", "action", "conversationId" })
public class CollaborationInfo implements EBMS3Tag {

    // AgreementRef is the only optional child, so a null reference writes no AgreementRef element.
    @XmlElement(name = "AgreementRef", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected AgreementRef agreementRef;

    // Service, Action and ConversationId are marked required for the schema, but the setters
    // accept null and nothing here checks that they are set.
    @XmlElement(name = "Service", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", required = true)
    protected Service service;

    @XmlElement(name = "Action", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", required = true)
    protected String action;

    // The conversation id is kept as given, with no format check.
    @XmlElement(name = "ConversationId", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", required = true)
    protected String conversationId;

    public AgreementRef getAgreementRef() {
        return agreementRef;
    }

    public void setAgreementRef(AgreementRef value) {
        this.agreementRef = value;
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

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String value) {
        this.conversationId = value;
    }
}
