package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * XML Signature Reference: the URI of the signed part, its transforms, digest method and digest
 * value. The acknowledgment of a signed message carries these to prove what was received.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReferenceType", propOrder = { "transforms", "digestMethod", "digestValue" })
public class ReferenceType implements java.io.Serializable {

    // The Transforms element, kept as it came.
    @XmlAnyElement(lax = true)
    protected Object transforms;

    @XmlElement(name = "DigestMethod", required = true)
    protected DigestMethod digestMethod;

    @XmlElement(name = "DigestValue", required = true)
    protected byte[] digestValue;

    @XmlAttribute(name = "Id")
    protected String id;

    @XmlAttribute(name = "URI")
    protected String uri;

    @XmlAttribute(name = "Type")
    protected String type;

    public String getURI() {
        return uri;
    }

    /**
     * The digest algorithm of a Reference.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class DigestMethod {

        @XmlAttribute(name = "Algorithm", required = true)
        protected String algorithm;
    }
}
