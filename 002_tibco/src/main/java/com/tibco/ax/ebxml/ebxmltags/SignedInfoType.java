/*
 * Binds SignedInfo to its list of Reference children, in document order.
 */
package com.tibco.ax.ebxml.ebxmltags;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * XML Signature SignedInfo, of which the code reads the references.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedInfoType", propOrder = { "reference" })
public class SignedInfoType implements java.io.Serializable {

    @XmlElement(name = "Reference")
    protected List<ReferenceType> reference;

    public List<ReferenceType> getReference() {
        // Built on first call, so a SignedInfo without Reference children yields an empty list,
        // not null; the live list is returned, so adding to it changes this object.
        if (reference == null) {
            reference = new ArrayList<ReferenceType>();
        }
        return this.reference;
    }
}
