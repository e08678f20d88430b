/*
 * JAXB binding of a role element with three namespace-qualified attributes and no content: name is
 * in the BPSS signals namespace, while type and href are in the xlink namespace.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * BPSS signal role: the role name and its xlink reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleType")
public class RoleType implements java.io.Serializable {

    @XmlAttribute(name = "name", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
    protected String name;

    @XmlAttribute(name = "type", namespace = "http://www.w3.org/1999/xlink")
    protected String type;

    @XmlAttribute(name = "href", namespace = "http://www.w3.org/1999/xlink")
    protected String href;

    /**
     * With FIELD access JAXB reads and writes the fields directly, not through these setters; a
     * null value leaves its attribute out of the marshalled XML.
     */
    public void setName(String value) {
        this.name = value;
    }

    public void setType(String value) {
        this.type = value;
    }

    public void setHref(String value) {
        this.href = value;
    }
}
