/*
 * Wraps an S12Fault as a JAXB element named Fault in the SOAP 1.2 envelope namespace, so it can be
 * marshalled standalone.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.JAXBElement;

public class S12FaultElement extends JAXBElement<S12Fault>
{
    protected final static javax.xml.namespace.QName NAME = new javax.xml.namespace.QName(
        "http://www.w3.org/2003/05/soap-envelope", "Fault");

    public S12FaultElement(S12Fault value)
    {
        super(NAME, S12Fault.class, null, value);
    }
}
