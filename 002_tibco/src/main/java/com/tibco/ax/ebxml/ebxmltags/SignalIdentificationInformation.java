package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for SignalIdentificationInformation complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="SignalIdentificationInformation">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="OriginalMessageIdentifier" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="OriginalDocumentIdentifier" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="FromPartyInfo" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}partyInfoType"/>
 *         &lt;element name="ToPartyInfo" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}partyInfoType"/>
 *         &lt;element name="FromRole" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}roleType"/>
 *         &lt;element name="ToRole" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}roleType"/>
 *         &lt;element name="OriginalMessageDateTime" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}dateTimeStampType"/>
 *         &lt;element name="ThisMessageDateTime" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}dateTimeStampType"/>
 *         &lt;element name="ProcessSpecificationInfo" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}processSpecificationType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignalIdentificationInformation", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", propOrder = {
		"originalMessageIdentifier", "originalDocumentIdentifier",
		"fromPartyInfo", "toPartyInfo", "fromRole", "toRole",
		"originalMessageDateTime", "thisMessageDateTime",
		"processSpecificationInfo" })
@XmlSeeAlso({ AcceptanceAcknowledgment.class, ReceiptAcknowledgment.class,
		Exception.class })
public class SignalIdentificationInformation implements java.io.Serializable {

	// This is a named schema type, unlike the anonymous signal types. @XmlSeeAlso makes a JAXB
	// context built from this class also know the listed classes, although ReceiptAcknowledgment
	// does not extend this one. Fields are bound directly, each must appear in propOrder, and that
	// order sets the element sequence.
	@XmlElement(name = "OriginalMessageIdentifier", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected String originalMessageIdentifier;
	// The only optional element, so null leaves it out. Every other field maps to a required
	// element, but required=true only mirrors minOccurs and the setters accept null.
	@XmlElement(name = "OriginalDocumentIdentifier", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
	protected String originalDocumentIdentifier;
	// Both party fields share PartyInfoType and both roles share RoleType, so swapped arguments
	// compile. Only the element name distinguishes them.
	@XmlElement(name = "FromPartyInfo", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected PartyInfoType fromPartyInfo;
	@XmlElement(name = "ToPartyInfo", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected PartyInfoType toPartyInfo;
	@XmlElement(name = "FromRole", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected RoleType fromRole;
	@XmlElement(name = "ToRole", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected RoleType toRole;
	// The original and current message times use the same type, and only the field tells them
	// apart. XMLGregorianCalendar is mutable and is stored by reference, so later edits to a
	// passed-in value alter this object.
	@XmlElement(name = "OriginalMessageDateTime", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected XMLGregorianCalendar originalMessageDateTime;
	@XmlElement(name = "ThisMessageDateTime", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected XMLGregorianCalendar thisMessageDateTime;
	// Last element of the sequence. ReceiptAcknowledgment follows it with Signature and an any
	// element.
	@XmlElement(name = "ProcessSpecificationInfo", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected ProcessSpecificationType processSpecificationInfo;

	/**
	 * Gets the value of the originalMessageIdentifier property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOriginalMessageIdentifier() {
		// The accessors do not copy, check or default any value. Getters return null for anything
		// not set or unmarshalled.
		return originalMessageIdentifier;
	}

	/**
	 * Sets the value of the originalMessageIdentifier property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setOriginalMessageIdentifier(final String value) {
		this.originalMessageIdentifier = value;
	}

	/**
	 * Gets the value of the originalDocumentIdentifier property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOriginalDocumentIdentifier() {
		return originalDocumentIdentifier;
	}

	/**
	 * Sets the value of the originalDocumentIdentifier property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setOriginalDocumentIdentifier(final String value) {
		this.originalDocumentIdentifier = value;
	}

	/**
	 * Gets the value of the fromPartyInfo property.
	 * 
	 * @return possible object is {@link PartyInfoType }
	 * 
	 */
	public PartyInfoType getFromPartyInfo() {
		return fromPartyInfo;
	}

	/**
	 * Sets the value of the fromPartyInfo property.
	 * 
	 * @param value
	 *            allowed object is {@link PartyInfoType }
	 * 
	 */
	public void setFromPartyInfo(final PartyInfoType value) {
		this.fromPartyInfo = value;
	}

	/**
	 * Gets the value of the toPartyInfo property.
	 * 
	 * @return possible object is {@link PartyInfoType }
	 * 
	 */
	public PartyInfoType getToPartyInfo() {
		return toPartyInfo;
	}

	/**
	 * Sets the value of the toPartyInfo property.
	 * 
	 * @param value
	 *            allowed object is {@link PartyInfoType }
	 * 
	 */
	public void setToPartyInfo(final PartyInfoType value) {
		this.toPartyInfo = value;
	}

	/**
	 * Gets the value of the fromRole property.
	 * 
	 * @return possible object is {@link RoleType }
	 * 
	 */
	public RoleType getFromRole() {
		return fromRole;
	}

	/**
	 * Sets the value of the fromRole property.
	 * 
	 * @param value
	 *            allowed object is {@link RoleType }
	 * 
	 */
	public void setFromRole(final RoleType value) {
		this.fromRole = value;
	}

	/**
	 * Gets the value of the toRole property.
	 * 
	 * @return possible object is {@link RoleType }
	 * 
	 */
	public RoleType getToRole() {
		return toRole;
	}

	/**
	 * Sets the value of the toRole property.
	 * 
	 * @param value
	 *            allowed object is {@link RoleType }
	 * 
	 */
	public void setToRole(final RoleType value) {
		this.toRole = value;
	}

	/**
	 * Gets the value of the originalMessageDateTime property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getOriginalMessageDateTime() {
		return originalMessageDateTime;
	}

	/**
	 * Sets the value of the originalMessageDateTime property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setOriginalMessageDateTime(final XMLGregorianCalendar value) {
		this.originalMessageDateTime = value;
	}

	/**
	 * Gets the value of the thisMessageDateTime property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getThisMessageDateTime() {
		return thisMessageDateTime;
	}

	/**
	 * Sets the value of the thisMessageDateTime property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setThisMessageDateTime(final XMLGregorianCalendar value) {
		this.thisMessageDateTime = value;
	}

	/**
	 * Gets the value of the processSpecificationInfo property.
	 * 
	 * @return possible object is {@link ProcessSpecificationType }
	 * 
	 */
	public ProcessSpecificationType getProcessSpecificationInfo() {
		return processSpecificationInfo;
	}

	/**
	 * Sets the value of the processSpecificationInfo property.
	 * 
	 * @param value
	 *            allowed object is {@link ProcessSpecificationType }
	 * 
	 */
	public void setProcessSpecificationInfo(final ProcessSpecificationType value) {
		this.processSpecificationInfo = value;
	}

}
