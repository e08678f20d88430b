/*
 * Binds ebMS3 PartyInfo, which pairs a From and a To element written in that order. Each is a
 * bound type that carries party ids and a role.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebMS3 PartyInfo: the sending and the receiving party.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyInfo", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", propOrder = { "from", "to" })
public class PartyInfo implements EBMS3Tag {

    // Both children are marked required, but the setters accept null and nothing here checks them.
    @XmlElement(name = "From", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", required = true)
    protected From from;

    @XmlElement(name = "To", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", required = true)
    protected To to;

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
}
