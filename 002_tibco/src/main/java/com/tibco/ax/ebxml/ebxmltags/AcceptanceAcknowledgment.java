/*
 * JAXB binding of the BPSS AcceptanceAcknowledgment signal: it adds an optional Signature and one
 * lax wildcard element to the fields of SignalIdentificationInformation.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access JAXB reads and writes the fields directly, so propOrder lists field names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "signature", "any" })
@XmlRootElement(name = "AcceptanceAcknowledgment", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
public class AcceptanceAcknowledgment extends SignalIdentificationInformation {

	@XmlElement(name = "Signature")
	protected SignatureType signature;
	// Holds one element; lax binds known ones to their classes.
	@XmlAnyElement(lax = true)
	protected Object any;

	public SignatureType getSignature() {
		return signature;
	}

	public void setSignature(SignatureType value) {
		this.signature = value;
	}

	public Object getAny() {
		return any;
	}

	public void setAny(Object value) {
		this.any = value;
	}
}
