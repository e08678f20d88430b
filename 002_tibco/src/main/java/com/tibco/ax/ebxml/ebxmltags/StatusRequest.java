/*
 * Root element binding for a status request that names an earlier message by its id; the element,
 * its RefToMessageId child and both attributes are qualified with the ebXML message header
 * namespace, and getVersion provides the version that EBXMLTag asks for.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebXML 2.0 StatusRequest for an earlier message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "refToMessageId" })
@XmlRootElement(name = "StatusRequest", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
public class StatusRequest implements EBXMLTag {

    @XmlElement(name = "RefToMessageId", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String refToMessageId;

    @XmlAttribute(name = "id", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected String id;

    // Marked required, but JAXB does not check this when marshalling without a schema, so a null
    // version is simply left out.
    @XmlAttribute(name = "version", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String version;

    public String getRefToMessageId() {
        return refToMessageId;
    }

    public void setRefToMessageId(String value) {
        this.refToMessageId = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getVersion() {
        return version;
    }
}
