/*
 * Wraps an S12Header as a JAXB element named Header in the SOAP 1.2 envelope namespace, so it can
 * be marshalled standalone.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.JAXBElement;

public class S12HeaderElement extends JAXBElement<S12Header>
{

    protected final static javax.xml.namespace.QName NAME = new javax.xml.namespace.QName(
        "http://www.w3.org/2003/05/soap-envelope", "Header");

    public S12HeaderElement(S12Header value)
    {
        super(NAME, S12Header.class, null, value);
    }
}
