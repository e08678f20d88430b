package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="MessagePartIdentifier" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}Reference"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "messagePartIdentifier", "reference" })
@XmlRootElement(name = "MessagePartNRInformation", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
public class MessagePartNRInformation implements java.io.Serializable {

	// The namespace is set explicitly because the package default is the XML Signature namespace.
	// Without it this element would move there. A null value omits this optional element.
	@XmlElement(name = "MessagePartIdentifier", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
	protected String messagePartIdentifier;
	// No namespace is given, so the package default applies and this binds to the XML Signature
	// Reference element in the schema above.
	@XmlElement(name = "Reference")
	protected ReferenceType reference;

	/**
	 * Gets the value of the messagePartIdentifier property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMessagePartIdentifier() {
		return messagePartIdentifier;
	}

	/**
	 * Sets the value of the messagePartIdentifier property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMessagePartIdentifier(final String value) {
		this.messagePartIdentifier = value;
	}

	/**
	 * Gets the value of the reference property.
	 * 
	 * @return possible object is {@link ReferenceType }
	 * 
	 */
	public ReferenceType getReference() {
		return reference;
	}

	/**
	 * Sets the value of the reference property.
	 * 
	 * @param value
	 *            allowed object is {@link ReferenceType }
	 * 
	 */
	public void setReference(final ReferenceType value) {
		// Stores the given object itself, so later changes a caller makes to it show up in this
		// element.
		this.reference = value;
	}

}
