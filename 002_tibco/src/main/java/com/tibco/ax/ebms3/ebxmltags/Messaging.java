/*
 * Binds the ebMS3 Messaging SOAP header block as a root element holding lists of UserMessage and
 * SignalMessage. propOrder writes every UserMessage before any SignalMessage, whatever order the
 * items were added in. The block also carries the SOAP 1.2 mustUnderstand attribute and a
 * WS-Security utility Id attribute bound by field.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebMS3 Messaging header: the user and signal messages of one SOAP message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "userMessage", "signalMessage" })
@XmlRootElement(name = "Messaging", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
public class Messaging implements EBMS3Tag {

    @XmlElement(name = "UserMessage", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected List<UserMessage> userMessage;

    @XmlElement(name = "SignalMessage", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected List<SignalMessage> signalMessage;

    // Boolean rather than boolean, so null leaves the attribute out entirely. Set TRUE to emit
    // mustUnderstand in the SOAP 1.2 envelope namespace.
    @XmlAttribute(name = "mustUnderstand", namespace = "http://www.w3.org/2003/05/soap-envelope")
    protected Boolean s12MustUnderstand;

    @XmlAttribute(name = "Id", namespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd")
    protected String id;

    // Creates and returns the live list, so callers add user messages to it directly.
    // getSignalMessage works the same way.
    public List<UserMessage> getUserMessage() {
        if (userMessage == null) {
            userMessage = new ArrayList<UserMessage>();
        }
        return this.userMessage;
    }

    public List<SignalMessage> getSignalMessage() {
        if (signalMessage == null) {
            signalMessage = new ArrayList<SignalMessage>();
        }
        return this.signalMessage;
    }

    public void setS12MustUnderstand(Boolean value) {
        this.s12MustUnderstand = value;
    }
}
