/*
 * JAXB-bound MessageOrder header element: one required SequenceNumber child plus id, version and
 * mustUnderstand attributes, filled through setters before marshalling.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebXML 2.0 MessageOrder: the sequence number of a message in its conversation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sequenceNumber" })
@XmlRootElement(name = "MessageOrder", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
public class MessageOrder implements EBXMLTag {

    // Required. The value object is held as given, with no range check here.
    @XmlElement(name = "SequenceNumber", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected SequenceNumberType sequenceNumber;

    @XmlAttribute(name = "id", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected String id;

    // Required version attribute; getVersion returns it unchanged.
    @XmlAttribute(name = "version", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String version;

    // Null omits the SOAP mustUnderstand attribute.
    @XmlAttribute(name = "mustUnderstand", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    protected Boolean mustUnderstand;

    // Returns the held object itself, which is null until it is set or unmarshalled.
    public SequenceNumberType getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(SequenceNumberType value) {
        this.sequenceNumber = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public void setMustUnderstand(Boolean value) {
        this.mustUnderstand = value;
    }

    public String getVersion() {
        return version;
    }
}
