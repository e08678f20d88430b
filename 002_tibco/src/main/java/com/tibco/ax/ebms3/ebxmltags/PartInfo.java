/*
 * Binds one ebMS3 PartInfo element for a payload part. It has optional Schema, Description and
 * PartProperties children in that order, plus an href attribute on the element itself that points
 * to the part.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebMS3 PartInfo: one payload part, referred to by href.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartInfo", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", propOrder = { "schema", "description", "partProperties" })
public class PartInfo implements EBMS3Tag {

    // Each child is optional, so a null field writes no element.
    @XmlElement(name = "Schema", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected Schema schema;

    @XmlElement(name = "Description", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected Description description;

    @XmlElement(name = "PartProperties", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected PartProperties partProperties;

    // A null href omits the attribute. The value is kept exactly as given, with no check of its
    // form.
    @XmlAttribute(name = "href")
    protected String href;

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema value) {
        this.schema = value;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description value) {
        this.description = value;
    }

    // Returns null when no PartProperties were set or read, unlike the list getters in this
    // package that create their lists on demand.
    public PartProperties getPartProperties() {
        return partProperties;
    }

    public void setPartProperties(PartProperties value) {
        this.partProperties = value;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String value) {
        this.href = value;
    }
}
