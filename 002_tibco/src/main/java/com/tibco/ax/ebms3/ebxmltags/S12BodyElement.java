/*
 * Wraps an S12Body as a JAXB element named Body in the SOAP 1.2 envelope namespace, so it can be
 * marshalled standalone.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.JAXBElement;

public class S12BodyElement extends JAXBElement<S12Body>
{
    protected final static javax.xml.namespace.QName NAME = new javax.xml.namespace.QName(
        "http://www.w3.org/2003/05/soap-envelope", "Body");

    public S12BodyElement(S12Body value)
    {
        super(NAME, S12Body.class, null, value);
    }
}
