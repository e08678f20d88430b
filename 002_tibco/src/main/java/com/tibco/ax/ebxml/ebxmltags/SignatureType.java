package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * XML Signature Signature element; other children than SignedInfo are skipped.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "signedInfo" })
@XmlRootElement(name = "Signature", namespace = "http://www.w3.org/2000/09/xmldsig#")
public class SignatureType implements EBXMLTag {

    @XmlElement(name = "SignedInfo", required = true)
    protected SignedInfoType signedInfo;

    @XmlAttribute(name = "Id")
    protected String id;

    public SignedInfoType getSignedInfo() {
        return signedInfo;
    }

    /**
     * A signature is not an ebXML element and carries no ebXML version.
     */
    public String getVersion() {
        return null;
    }
}
