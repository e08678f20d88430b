/*
 * Binds the ebMS3 From element: any number of PartyId children followed by one Role, always in
 * that order.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebMS3 From party: one or more PartyId elements and the Role.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "From", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", propOrder = { "partyId", "role" })
public class From implements EBMS3Tag {

    // There is no setter, so callers add entries to the list that getPartyId returns. JAXB fills
    // the field directly when reading.
    @XmlElement(name = "PartyId", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected List<PartyId> partyId;

    @XmlElement(name = "Role", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", required = true)
    protected String role;

    // Creates the list on the first call, so it never returns null. The list returned is the field
    // itself, so additions change what is marshalled.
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
