package com.tibco.ax.ebxml.ebxmltags;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.StringUtils;

/**
 * This class is named Exception, which hides java.lang.Exception inside this package. That is why
 * the exception classes here spell java.lang.Exception out in full. The propOrder, not the field
 * order, decides output order: Reason is written second, and ExceptionMessage and the wildcard
 * come last.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "originalMessageIdentifier", "reason", "originalDocumentIdentifier", "fromPartyInfo",
		"toPartyInfo", "fromRole", "toRole", "originalMessageDateTime", "thisMessageDateTime",
		"processSpecificationInfo", "exceptionType", "exceptionMessage", "any" })
@XmlRootElement(name = "Exception", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
public class Exception implements Serializable {

	// required only describes the schema. The setters accept null without any check.
	@XmlElement(name = "OriginalMessageIdentifier", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected String originalMessageIdentifier;

	@XmlElement(name = "OriginalDocumentIdentifier", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
	protected String originalDocumentIdentifier;

	@XmlElement(name = "FromPartyInfo", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected PartyInfoType fromPartyInfo;

	@XmlElement(name = "ToPartyInfo", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected PartyInfoType toPartyInfo;

	@XmlElement(name = "FromRole", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected RoleType fromRole;

	@XmlElement(name = "ToRole", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected RoleType toRole;

	// XMLGregorianCalendar carries its own optional timezone, which is written as given.
	@XmlElement(name = "OriginalMessageDateTime", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected XMLGregorianCalendar originalMessageDateTime;

	@XmlElement(name = "ThisMessageDateTime", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected XMLGregorianCalendar thisMessageDateTime;

	@XmlElement(name = "ProcessSpecificationInfo", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected ProcessSpecificationType processSpecificationInfo;

	@XmlElement(name = "ExceptionType", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected ExceptionType exceptionType;

	@XmlElement(name = "Reason", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected String reason;
	@XmlElement(name = "ExceptionMessage", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
	protected String exceptionMessage;
	// Holds at most one extra element after ExceptionMessage. With lax, elements known to the JAXB
	// context bind to their classes, and the rest stay DOM.
	@XmlAnyElement(lax = true)
	protected Object any;

	public ExceptionType getExceptionType() {
		return exceptionType;
	}

	/**
	 * Sets the value of the exceptionType property.
	 * 
	 */
	public void setExceptionType(ExceptionType value) {
		this.exceptionType = value;
	}

	/**
	 * Gets the value of the reason property.
	 * 
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * Sets the value of the reason property.
	 * 
	 */
	public void setReason(String value) {
		this.reason = value;
	}

	/**
	 * Gets the value of the exceptionMessage property.
	 * 
	 */
	public String getExceptionMessage() {
		return exceptionMessage;
	}

	/**
	 * Sets the value of the exceptionMessage property.
	 * 
	 */
	public void setExceptionMessage(String value) {
		this.exceptionMessage = value;
	}

	/**
	 * Gets the value of the any property.
	 * 
	 */
	public Object getAny() {
		return any;
	}

	/**
	 * Sets the value of the any property.
	 * 
	 */
	public void setAny(Object value) {
		this.any = value;
	}

	/**
	 * Gets the value of the originalMessageIdentifier property.
	 * 
	 */
	public String getOriginalMessageIdentifier() {
		return originalMessageIdentifier;
	}

	/**
	 * Sets the value of the originalMessageIdentifier property.
	 * 
	 */
	public void setOriginalMessageIdentifier(String value) {
		this.originalMessageIdentifier = value;
	}

	/**
	 * Gets the value of the originalDocumentIdentifier property.
	 * 
	 */
	public String getOriginalDocumentIdentifier() {
		return originalDocumentIdentifier;
	}

	/**
	 * Sets the value of the originalDocumentIdentifier property.
	 * 
	 */
	public void setOriginalDocumentIdentifier(String value) {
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
	public void setFromPartyInfo(PartyInfoType value) {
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
	public void setToPartyInfo(PartyInfoType value) {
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
	public void setFromRole(RoleType value) {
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
	public void setToRole(RoleType value) {
		this.toRole = value;
	}

	/**
	 * Gets the value of the originalMessageDateTime property.
	 * 
	 */
	public XMLGregorianCalendar getOriginalMessageDateTime() {
		return originalMessageDateTime;
	}

	/**
	 * Sets the value of the originalMessageDateTime property.
	 * 
	 */
	public void setOriginalMessageDateTime(XMLGregorianCalendar value) {
		this.originalMessageDateTime = value;
	}

	/**
	 * Gets the value of the thisMessageDateTime property.
	 * 
	 */
	public XMLGregorianCalendar getThisMessageDateTime() {
		return thisMessageDateTime;
	}

	/**
	 * Sets the value of the thisMessageDateTime property.
	 * 
	 */
	public void setThisMessageDateTime(XMLGregorianCalendar value) {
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
	public void setProcessSpecificationInfo(ProcessSpecificationType value) {
		this.processSpecificationInfo = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * <p>
	 * The following schema fragment specifies the expected content contained
	 * within this class.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;choice>
	 *         &lt;element ref="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}ReceiptException"/>
	 *         &lt;element ref="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}AcceptanceException"/>
	 *         &lt;element ref="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}GeneralException"/>
	 *       &lt;/choice>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "receiptException", "acceptanceException", "generalException" })
	public static class ExceptionType implements Serializable {

		// The schema allows only one of these three, but nothing here stops more than one being
		// set. When that happens, toString picks by precedence.
		@XmlElement(name = "ReceiptException", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
		protected String receiptException;
		@XmlElement(name = "AcceptanceException", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
		protected String acceptanceException;
		@XmlElement(name = "GeneralException", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
		protected String generalException;

		public String getReceiptException() {
			return receiptException;
		}

		public void setReceiptException(String value) {
			this.receiptException = value;
		}

		public String getAcceptanceException() {
			return acceptanceException;
		}

		public void setAcceptanceException(String value) {
			this.acceptanceException = value;
		}

		public String getGeneralException() {
			return generalException;
		}

		public void setGeneralException(String value) {
			this.generalException = value;
		}

		@Override
		public String toString() {
			// Precedence is General, then Acceptance, then Receipt. Null, empty and
			// whitespace-only values are skipped. For example, general "  " with receipt "late"
			// returns "late". If all three are blank, the result is "".
			return (StringUtils.isNotBlank(getGeneralException()) ? getGeneralException()
					: StringUtils.isNotBlank(getAcceptanceException()) ? getAcceptanceException()
							: StringUtils.isNotBlank(getReceiptException()) ? getReceiptException() : "");
		}
	}
}
