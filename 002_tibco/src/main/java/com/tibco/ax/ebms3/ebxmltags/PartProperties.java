/*
 * Binds ebMS3 PartProperties as a list of Property children, shaped like MessageProperties but
 * attached to a single payload part.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebMS3 PartProperties of a payload part.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartProperties", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", propOrder = { "property" })
public class PartProperties implements EBMS3Tag {

    @XmlElement(name = "Property", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected List<Property> property;

    // Returns the field's own list, creating it on the first call, so the Property entries added
    // here are what gets marshalled.
    public List<Property> getProperty() {
        if (property == null) {
            property = new ArrayList<Property>();
        }
        return this.property;
    }
}
