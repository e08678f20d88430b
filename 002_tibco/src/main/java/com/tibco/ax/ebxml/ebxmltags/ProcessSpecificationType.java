/*
 * JAXB-bound BPSS process specification made only of attributes: name, version and uuid in the
 * BPSS signals namespace, and xlink type and href.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * BPSS signal process specification: name, version and uuid of the process, and its xlink reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessSpecificationType")
public class ProcessSpecificationType implements java.io.Serializable {

    /**
     * Qualified with the BPSS signals namespace, as are version and uuid.
     */
    @XmlAttribute(name = "name", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
    protected String name;

    @XmlAttribute(name = "version", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
    protected String version;

    @XmlAttribute(name = "uuid", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
    protected String uuid;

    /**
     * The xlink attributes sit in the XLink namespace, not the BPSS one, and any left null are
     * omitted.
     */
    @XmlAttribute(name = "type", namespace = "http://www.w3.org/1999/xlink")
    protected String type;

    @XmlAttribute(name = "href", namespace = "http://www.w3.org/1999/xlink")
    protected String href;

    /**
     * Values are stored as given; none is checked or defaulted.
     */
    public void setName(String value) {
        this.name = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

    public void setType(String value) {
        this.type = value;
    }

    public void setHref(String value) {
        this.href = value;
    }
}
