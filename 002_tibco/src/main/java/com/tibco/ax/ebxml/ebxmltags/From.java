/*
 * JAXB-bound From element: its PartyId children are followed by an optional Role, in that order.
 */
package com.tibco.ax.ebxml.ebxmltags;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebXML 2.0 From: one or more PartyId elements and an optional Role.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "partyId", "role" })
@XmlRootElement(name = "From", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
public class From implements java.io.Serializable {

    @XmlElement(name = "PartyId", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected List<PartyId> partyId;

    // Null omits the Role element.
    @XmlElement(name = "Role", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected String role;

    // Created lazily, so it never returns null. Party ids added to the returned list are the ones
    // marshalled, and an empty list writes no PartyId element.
    public List<PartyId> getPartyId() {
        if (partyId == null) {
            partyId = new ArrayList<PartyId>();
        }
        return this.partyId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String value) {
        this.role = value;
    }
}
