/*
 * Binds a SOAP 1.2 envelope for JAXB as a header followed by a body, marshalled in that order.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP 1.2 Envelope: the header and the body.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "S12Envelope", namespace = "http://www.w3.org/2003/05/soap-envelope", propOrder = { "header", "body" })
public class S12Envelope {

    // Has no required flag, so an envelope without a Header leaves this null.
    @XmlElement(name = "Header", namespace = "http://www.w3.org/2003/05/soap-envelope")
    protected S12Header header;

    // The required flag only shapes a generated schema; unmarshalling an envelope without a Body
    // leaves this null.
    @XmlElement(name = "Body", namespace = "http://www.w3.org/2003/05/soap-envelope", required = true)
    protected S12Body body;

}
