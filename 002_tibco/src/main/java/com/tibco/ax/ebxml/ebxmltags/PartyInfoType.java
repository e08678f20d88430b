/*
 * JAXB-bound BPSS party: the identifier is the element text and the type is an attribute in the
 * BPSS signals namespace, each set through its own setter.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * BPSS signal party: the party id with its type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyInfoType")
public class PartyInfoType implements java.io.Serializable {

    @XmlValue
    protected String value;

    /**
     * Unlike the ebXML PartyId, this type attribute is namespace-qualified; null omits it.
     */
    @XmlAttribute(name = "type", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
    protected String type;

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(String value) {
        this.type = value;
    }
}
