/*
 * Wraps an S11Body as a JAXB element named Body in the SOAP 1.1 envelope namespace, so it can be
 * marshalled standalone.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.JAXBElement;

public class S11BodyElement extends JAXBElement<S11Body>
{

    protected final static javax.xml.namespace.QName NAME = new javax.xml.namespace.QName(
        "http://schemas.xmlsoap.org/soap/envelope/", "Body");

    public S11BodyElement(S11Body value)
    {
        super(NAME, S11Body.class, null, value);
    }

}
