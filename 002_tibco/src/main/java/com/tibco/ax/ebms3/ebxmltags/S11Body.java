/*
 * Binds the children of a SOAP 1.1 Body for JAXB and offers no accessors.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP 1.1 Body: its body elements, kept as elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "S11Body", namespace = "http://schemas.xmlsoap.org/soap/envelope/", propOrder = { "any" })
public class S11Body {

    // Lax: children the JAXB context knows become bound objects and the rest stay DOM elements;
    // null when nothing was read.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

}
