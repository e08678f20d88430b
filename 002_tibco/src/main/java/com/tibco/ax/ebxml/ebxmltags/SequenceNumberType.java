/*
 * JAXB binding of a sequence number element: the number is the element's text content and status
 * is an attribute, and only the number has accessors here.
 */
package com.tibco.ax.ebxml.ebxmltags;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * ebXML 2.0 SequenceNumber, with its Reset or Continue status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SequenceNumberType")
public class SequenceNumberType implements java.io.Serializable {

    /**
     * BigInteger holds a number of any length from the text, so unmarshalling a large value cannot
     * overflow.
     */
    @XmlValue
    protected BigInteger value;

    @XmlAttribute(name = "status")
    protected String status;

    public void setValue(BigInteger value) {
        this.value = value;
    }

    public BigInteger getValue() {
        return value;
    }
}
