package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * XML Signature Reference, of which the code reads the URI.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReferenceType")
public class ReferenceType {

    @XmlAttribute(name = "Id")
    protected String id;

    @XmlAttribute(name = "URI")
    protected String uri;

    @XmlAttribute(name = "Type")
    protected String type;


    public String getURI() {
        return uri;
    }
}
