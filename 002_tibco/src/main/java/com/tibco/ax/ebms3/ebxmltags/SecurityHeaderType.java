/*
 * Binds a WS-Security header as a root element, keeping all of its children and attributes without
 * typed fields.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * WS-Security header, kept as its elements and attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "any" })
@XmlRootElement(name = "Security", namespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
public class SecurityHeaderType implements java.io.Serializable {

    // Holds every child of Security in document order; lax binds the types the JAXB context knows.
    @XmlAnyElement(lax = true)
    protected List<Object> any;


    // Created eagerly, so it is never null unless replaced. Because no attribute is bound by name,
    // it holds every attribute of the element, keyed by QName.
    @javax.xml.bind.annotation.XmlAnyAttribute
    protected java.util.Map<javax.xml.namespace.QName, String> otherAttributes = new java.util.HashMap<javax.xml.namespace.QName, String>();
}
