/*
 * Maps an ebBP signal role onto three XML attributes. It offers only setters, so the role is built
 * in code and JAXB reads the fields directly when marshalling.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * ebBP signal role: the role name, its type and its reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleType", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
public class RoleType {

    @XmlAttribute(name = "name")
    protected String name;

    /**
     * type and href are qualified with the XLink namespace; name has no namespace given here.
     */
    @XmlAttribute(name = "type", namespace = "http://www.w3.org/1999/xlink")
    protected String type;

    @XmlAttribute(name = "href", namespace = "http://www.w3.org/1999/xlink")
    protected String href;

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
