/*
 * Maps an ebMS3 Description element, whose text is the description and whose xml:lang attribute
 * names its language.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * ebMS3 Description: text in a language.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Description", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
public class Description implements EBMS3Tag {

    @XmlValue
    protected String value;

    /**
     * The attribute is in the XML namespace, so it is written as xml:lang. There is only a setter,
     * but JAXB still fills the field when unmarshalling.
     */
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace", required = true)
    protected String lang;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setLang(String value) {
        this.lang = value;
    }
}
