/*
 * Binds a SOAP 1.1 envelope for JAXB as a header followed by a body, marshalled in that order.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP 1.1 Envelope: the header and the body.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "S11Envelope", namespace = "http://schemas.xmlsoap.org/soap/envelope/", propOrder = { "header", "body" })
public class S11Envelope {

    // Has no required flag, so an envelope without a Header leaves this null.
    @XmlElement(name = "Header", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    protected S11Header header;

    // The required flag only shapes a generated schema; unmarshalling does not check it.
    @XmlElement(name = "Body", namespace = "http://schemas.xmlsoap.org/soap/envelope/", required = true)
    protected S11Body body;

}
