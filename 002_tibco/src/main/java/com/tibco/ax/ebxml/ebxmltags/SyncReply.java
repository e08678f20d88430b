/*
 * Root element binding for an element that has attributes only and no content: the ebXML id and
 * version, and the SOAP envelope's mustUnderstand and actor. getVersion supplies the version that
 * EBXMLTag asks for.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebXML 2.0 SyncReply: the reply comes back on the same connection.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "SyncReply", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
public class SyncReply implements EBXMLTag {

    @XmlAttribute(name = "id", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd")
    protected String id;

    @XmlAttribute(name = "version", namespace = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", required = true)
    protected String version;

    /**
     * A boxed Boolean, so null leaves the attribute out, while TRUE or FALSE is written as true or
     * false.
     */
    @XmlAttribute(name = "mustUnderstand", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    protected Boolean mustUnderstand;

    /**
     * Qualified with the SOAP envelope namespace, like mustUnderstand, because these two are SOAP
     * header attributes and not ebXML ones.
     */
    @XmlAttribute(name = "actor", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    protected String actor;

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
}
