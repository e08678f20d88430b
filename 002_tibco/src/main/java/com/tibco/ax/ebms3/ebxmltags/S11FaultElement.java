/*
 * Wraps an S11Fault as a JAXB element named Fault in the SOAP 1.1 envelope namespace, so it can be
 * marshalled standalone.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.JAXBElement;

public class S11FaultElement extends JAXBElement<S11Fault>
{

    protected final static javax.xml.namespace.QName NAME = new javax.xml.namespace.QName(
        "http://schemas.xmlsoap.org/soap/envelope/", "Fault");

    public S11FaultElement(S11Fault value)
    {
        super(NAME, S11Fault.class, null, value);
    }

}
