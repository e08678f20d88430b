/*
 * Wraps an S11Header as a JAXB element named Header in the SOAP 1.1 envelope namespace, so it can
 * be marshalled standalone.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.JAXBElement;

public class S11HeaderElement extends JAXBElement<S11Header>
{
    protected final static javax.xml.namespace.QName NAME = new javax.xml.namespace.QName(
        "http://schemas.xmlsoap.org/soap/envelope/", "Header");

    public S11HeaderElement(S11Header value)
    {
        super(NAME, S11Header.class, null, value);
    }
}
