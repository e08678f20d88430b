/*
 * Binds a SOAP 1.1 fault for JAXB as three text children plus any other elements it contains.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP 1.1 Fault: code, string, actor and detail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "S11Fault", namespace = "http://schemas.xmlsoap.org/soap/envelope/", propOrder = { "faultcode", "faultstring", "faultactor", "detail" })
public class S11Fault {

    @XmlElement(name = "faultcode")
    protected String faultcode;

    @XmlElement(name = "faultstring")
    protected String faultstring;

    @XmlElement(name = "faultactor")
    protected String faultactor;

    // Any child that none of the three named fields matches lands here, so this holds the detail
    // element and any other extra child; lax binds the types the context knows.
    @XmlAnyElement(lax = true)
    protected List<Object> detail;

}
