/*
 * JAXB-bound Acknowledgment header element. Timestamp, referenced message id, optional From and
 * the signature references are written as elements in propOrder order; id, version, mustUnderstand
 * and actor are written as attributes.
 */
package com.tibco.ax.ebxml.ebxmltags;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * ebXML 2.0 Acknowledgment of a received message, with the references of its signature when one was asked for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "timestamp", "refToMessageId", "from", "reference" })
@XmlRootElement(name = "Acknowledgment", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
public class Acknowledgment implements EBXMLTag {

    // Required Timestamp element. XMLGregorianCalendar keeps its lexical form, including any
    // timezone.
    @XmlElement(name = "Timestamp", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected XMLGregorianCalendar timestamp;

    // Required element naming the message this acknowledgment refers to.
    @XmlElement(name = "RefToMessageId", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String refToMessageId;

    @XmlElement(name = "From", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected From from;

    // Repeated Reference elements, one per list entry, written after From.
    @XmlElement(name = "Reference")
    protected List<ReferenceType> reference;

    @XmlAttribute(name = "id", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected String id;

    @XmlAttribute(name = "version", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String version;

    // Null leaves the SOAP mustUnderstand attribute out.
    @XmlAttribute(name = "mustUnderstand", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    protected Boolean mustUnderstand;

    @XmlAttribute(name = "actor", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    protected String actor;

    public void setTimestamp(XMLGregorianCalendar value) {
        this.timestamp = value;
    }

    public void setRefToMessageId(String value) {
        this.refToMessageId = value;
    }

    public void setFrom(From value) {
        this.from = value;
    }

    // Creates the list on the first call, so it never returns null. Callers add references to the
    // returned live list, and those entries are what gets marshalled.
    public List<ReferenceType> getReference() {
        if (reference == null) {
            reference = new ArrayList<ReferenceType>();
        }
        return this.reference;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public void setMustUnderstand(Boolean value) {
        this.mustUnderstand = value;
    }

    public void setActor(String value) {
        this.actor = value;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The elements after From: the signature references, as the wildcard of the schema holds them.
     */
    public List<ReferenceType> getAny() {
        // Returns the same list object as getReference, so anything added through either method is
        // seen by both.
        return getReference();
    }
}
