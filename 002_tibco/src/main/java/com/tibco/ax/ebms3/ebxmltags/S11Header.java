/*
 * Binds a SOAP 1.1 Header for JAXB and offers no accessors.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP 1.1 Header: its header blocks, kept as elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "S11Header", namespace = "http://schemas.xmlsoap.org/soap/envelope/", propOrder = { "any" })
public class S11Header {

    // Each header block is one entry: a bound object if the JAXB context knows it (lax), otherwise
    // a DOM element.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

}
