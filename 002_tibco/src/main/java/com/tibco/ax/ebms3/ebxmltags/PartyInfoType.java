/*
 * Binds the ebBP signal party type: the party id as element text and its type attribute. Java code
 * can set these values but has no getter to read them back.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * ebBP signal party: the party id with its type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyInfoType", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
public class PartyInfoType {

    @XmlValue
    protected String value;

    @XmlAttribute(name = "type")
    protected String type;

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(String value) {
        this.type = value;
    }
}
