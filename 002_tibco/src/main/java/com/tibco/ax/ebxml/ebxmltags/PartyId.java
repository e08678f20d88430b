/*
 * JAXB-bound PartyId: the identifier is the element text and the type is an unqualified attribute.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * ebXML 2.0 PartyId: the party identifier with its optional type (the domain).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyId")
public class PartyId implements java.io.Serializable {

    @XmlValue
    protected String value;

    /**
     * No namespace, so the attribute is unqualified; null omits it.
     */
    @XmlAttribute(name = "type")
    protected String type;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }
}
