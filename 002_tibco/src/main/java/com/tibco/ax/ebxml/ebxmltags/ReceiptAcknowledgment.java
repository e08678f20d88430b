package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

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
 *         &lt;element name="OriginalMessageIdentifier" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element ref="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}NonRepudiationInformation" minOccurs="0"/>
 *         &lt;element name="OriginalDocumentIdentifier" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="FromPartyInfo" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}partyInfoType"/>
 *         &lt;element name="ToPartyInfo" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}partyInfoType"/>
 *         &lt;element name="FromRole" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}roleType"/>
 *         &lt;element name="ToRole" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}roleType"/>
 *         &lt;element name="OriginalMessageDateTime" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}dateTimeStampType"/>
 *         &lt;element name="ThisMessageDateTime" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}dateTimeStampType"/>
 *         &lt;element name="ProcessSpecificationInfo" type="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}processSpecificationType"/>
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}Signature" minOccurs="0"/>
 *         &lt;any minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "originalMessageIdentifier",
		"nonRepudiationInformation", "originalDocumentIdentifier",
		"fromPartyInfo", "toPartyInfo", "fromRole", "toRole",
		"originalMessageDateTime", "thisMessageDateTime",
		"processSpecificationInfo", "signature", "any" })
@XmlRootElement(name = "ReceiptAcknowledgment", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
public class ReceiptAcknowledgment implements java.io.Serializable {

	// This class declares no supertype. Its elements repeat those of
	// SignalIdentificationInformation with the same names and order, and add
	// NonRepudiationInformation, Signature and any. Fields are bound directly, and propOrder above
	// must name each one, so renaming a field means updating that list. required=true only mirrors
	// the schema's minOccurs; the setters still accept null.
	@XmlElement(name = "OriginalMessageIdentifier", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected String originalMessageIdentifier;
	// Optional, and second in the sequence, right after OriginalMessageIdentifier. A null value
	// omits it.
	@XmlElement(name = "NonRepudiationInformation", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
	protected NonRepudiationInformation nonRepudiationInformation;
	@XmlElement(name = "OriginalDocumentIdentifier", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
	protected String originalDocumentIdentifier;
	// Both party fields share PartyInfoType and both roles share RoleType, so swapped arguments
	// still compile. Only the element name tells sender from receiver.
	@XmlElement(name = "FromPartyInfo", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected PartyInfoType fromPartyInfo;
	@XmlElement(name = "ToPartyInfo", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected PartyInfoType toPartyInfo;
	@XmlElement(name = "FromRole", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected RoleType fromRole;
	@XmlElement(name = "ToRole", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected RoleType toRole;
	// dateTimeStampType maps to XMLGregorianCalendar. The setters keep the given object, so a
	// caller changing it afterwards changes this element.
	@XmlElement(name = "OriginalMessageDateTime", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected XMLGregorianCalendar originalMessageDateTime;
	@XmlElement(name = "ThisMessageDateTime", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected XMLGregorianCalendar thisMessageDateTime;
	@XmlElement(name = "ProcessSpecificationInfo", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected ProcessSpecificationType processSpecificationInfo;
	// No namespace is given, so the package default applies and this binds to the XML Signature
	// element. It sits after ProcessSpecificationInfo and before the any element.
	@XmlElement(name = "Signature")
	protected SignatureType signature;
	// Holds at most one trailing element from any namespace, matching the schema's single optional
	// any. With lax, an element whose name matches a known root class is unmarshalled as that
	// class; anything else stays a DOM Element.
	@XmlAnyElement(lax = true)
	protected Object any;

	/**
	 * Gets the value of the originalMessageIdentifier property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOriginalMessageIdentifier() {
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
	 * Gets the value of the nonRepudiationInformation property.
	 * 
	 * @return possible object is {@link NonRepudiationInformation }
	 * 
	 */
	public NonRepudiationInformation getNonRepudiationInformation() {
		// Returns null when the element was absent. Unlike the list in NonRepudiationInformation,
		// no default is created.
		return nonRepudiationInformation;
	}

	/**
	 * Sets the value of the nonRepudiationInformation property.
	 * 
	 * @param value
	 *            allowed object is {@link NonRepudiationInformation }
	 * 
	 */
	public void setNonRepudiationInformation(
			final NonRepudiationInformation value) {
		this.nonRepudiationInformation = value;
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

	/**
	 * Gets the value of the signature property.
	 * 
	 * @return possible object is {@link SignatureType }
	 * 
	 */
	public SignatureType getSignature() {
		return signature;
	}

	/**
	 * Sets the value of the signature property.
	 * 
	 * @param value
	 *            allowed object is {@link SignatureType }
	 * 
	 */
	public void setSignature(final SignatureType value) {
		this.signature = value;
	}

	/**
	 * Gets the value of the any property.
	 * 
	 * @return possible object is {@link Object }
	 * 
	 */
	public Object getAny() {
		// The result is either a bound object or a DOM Element, so check its type before casting.
		return any;
	}

	/**
	 * Sets the value of the any property.
	 * 
	 * @param value
	 *            allowed object is {@link Object }
	 * 
	 */
	public void setAny(final Object value) {
		// Any object is accepted here, but marshalling needs a DOM Element or an instance of a
		// class the JAXB context knows.
		this.any = value;
	}

}
