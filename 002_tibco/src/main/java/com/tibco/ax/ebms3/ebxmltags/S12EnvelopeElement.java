/*
 * Wraps an S12Envelope as a JAXB element named Envelope in the SOAP 1.2 envelope namespace, so it
 * can be marshalled standalone.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.JAXBElement;

public class S12EnvelopeElement extends JAXBElement<S12Envelope>
{
    protected final static javax.xml.namespace.QName NAME = new javax.xml.namespace.QName(
        "http://www.w3.org/2003/05/soap-envelope", "Envelope");

    public S12EnvelopeElement(S12Envelope value)
    {
        super(NAME, S12Envelope.class, null, value);
    }
}
