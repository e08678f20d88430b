package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the XML Signature Reference element, which the signer reads back one by one from the
 * signed info as a JAXBElement of ReferenceType. The other elements of the package are listed in
 * jaxb.index.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Reference_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "Reference");

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "Reference")
    public JAXBElement<ReferenceType> createReference(ReferenceType value) {
        return new JAXBElement<ReferenceType>(_Reference_QNAME, ReferenceType.class, null, value);
    }
}
