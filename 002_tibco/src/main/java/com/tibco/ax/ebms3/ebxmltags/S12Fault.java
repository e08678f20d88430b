/*
 * Binds a SOAP 1.2 fault for JAXB: four named children as plain strings and every other child as
 * an element.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP 1.2 Fault: code value, reason text, node, role and detail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "S12Fault", namespace = "http://www.w3.org/2003/05/soap-envelope", propOrder = { "code", "reason", "node", "role", "detail" })
public class S12Fault {

    // The four named children bind only in the SOAP 1.2 envelope namespace. A same-named element
    // in another namespace is not matched and falls to detail.
    @XmlElement(name = "Code", namespace = "http://www.w3.org/2003/05/soap-envelope")
    protected String code;

    @XmlElement(name = "Reason", namespace = "http://www.w3.org/2003/05/soap-envelope")
    protected String reason;

    @XmlElement(name = "Node", namespace = "http://www.w3.org/2003/05/soap-envelope")
    protected String node;

    @XmlElement(name = "Role", namespace = "http://www.w3.org/2003/05/soap-envelope")
    protected String role;

    // Collects every child that the named fields do not match; lax binds known types and keeps the
    // rest as DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> detail;

}
