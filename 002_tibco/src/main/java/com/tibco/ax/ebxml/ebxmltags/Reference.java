/*
 * JAXB-bound Manifest Reference made only of attributes: an optional id, and xlink type, href and
 * role.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * ebXML 2.0 Manifest Reference: points at a payload part through xlink:href.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Reference")
public class Reference implements java.io.Serializable {

    @XmlAttribute(name = "id", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected String id;

    @XmlAttribute(name = "type", namespace = "http://www.w3.org/1999/xlink")
    protected String type;

    /**
     * The one required attribute, the href that locates the payload, such as a cid: URI naming a
     * MIME part's Content-ID.
     */
    @XmlAttribute(name = "href", namespace = "http://www.w3.org/1999/xlink", required = true)
    protected String href;

    /**
     * Optional xlink role; null omits it.
     */
    @XmlAttribute(name = "role", namespace = "http://www.w3.org/1999/xlink")
    protected String role;

    public String getId() {
        return id;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getHref() {
        return href;
    }

    /**
     * Stored as given; the value is not checked against the message's attachments here.
     */
    public void setHref(String value) {
        this.href = value;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String value) {
        this.role = value;
    }
}
