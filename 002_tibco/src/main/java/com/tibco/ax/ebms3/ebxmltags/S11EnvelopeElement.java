/*
 * Wraps an S11Envelope as a JAXB element named Envelope in the SOAP 1.1 envelope namespace, so it
 * can be marshalled standalone.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.JAXBElement;

public class S11EnvelopeElement extends JAXBElement<S11Envelope>
{
    protected final static javax.xml.namespace.QName NAME = new javax.xml.namespace.QName(
        "http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

    public S11EnvelopeElement(S11Envelope value)
    {
        super(NAME, S11Envelope.class, null, value);
    }
}
