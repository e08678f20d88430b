/*
 * Binds one ebBP MessagePartNRInformation root element, which names a signed part either by an
 * identifier or by a Reference child. Both fields are optional and set independently, so nothing
 * here keeps them exclusive.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebBP MessagePartNRInformation: a message part identifier or the XML Signature Reference of the part.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "messagePartIdentifier", "reference" })
@XmlRootElement(name = "MessagePartNRInformation", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
public class MessagePartNRInformation implements java.io.Serializable {

    @XmlElement(name = "MessagePartIdentifier", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
    protected String messagePartIdentifier;

    // No namespace is given here, so JAXB applies its default namespace rule to Reference rather
    // than the signals namespace named on the sibling field.
    @XmlElement(name = "Reference")
    protected ReferenceType reference;

    public void setMessagePartIdentifier(String value) {
        this.messagePartIdentifier = value;
    }

    public ReferenceType getReference() {
        return reference;
    }

    public void setReference(ReferenceType value) {
        this.reference = value;
    }
}
