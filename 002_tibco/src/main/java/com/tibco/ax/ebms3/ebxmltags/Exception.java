/*
 * Binds the ebBP Exception signal as a root element, so an instance can be marshalled on its own
 * as a document. propOrder fixes the eleven children in the order OriginalMessageIdentifier, the
 * two date-times, the from and to party infos, the two roles, ProcessSpecificationInfo, Reason,
 * ExceptionType and ExceptionMessage, whatever order the setters are called in. The party, role
 * and process data use the ebBP signal types that ReceiptAcknowledgement also uses. The nested
 * ExceptionType carries the kind of exception.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * ebBP Exception signal. Being named Exception, it hides java.lang.Exception in this package.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "originalMessageIdentifier", "originalMessageDateTime", "thisMessageDateTime", "fromPartyInfo", "toPartyInfo", "fromRole", "toRole", "processSpecificationInfo", "reason", "exceptionType", "exceptionMessage" })
@XmlRootElement(name = "Exception", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
public class Exception implements java.io.Serializable {

    // Identifies the message this exception answers. It is a plain string, with no format check.
    @XmlElement(name = "OriginalMessageIdentifier", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected String originalMessageIdentifier;

    // Kept as XMLGregorianCalendar, so the xsd:dateTime text keeps its timezone as given.
    @XmlElement(name = "OriginalMessageDateTime", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected XMLGregorianCalendar originalMessageDateTime;

    // The time of this signal itself, set apart from the original message's time.
    @XmlElement(name = "ThisMessageDateTime", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected XMLGregorianCalendar thisMessageDateTime;

    // The from and to parties use the ebBP PartyInfoType, not the ebMS3 PartyInfo, so each is
    // written as a single id value with its type.
    @XmlElement(name = "FromPartyInfo", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected PartyInfoType fromPartyInfo;

    @XmlElement(name = "ToPartyInfo", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected PartyInfoType toPartyInfo;

    @XmlElement(name = "FromRole", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected RoleType fromRole;

    @XmlElement(name = "ToRole", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected RoleType toRole;

    // Process details are written as attributes of ProcessSpecificationInfo by
    // ProcessSpecificationInfoType.
    @XmlElement(name = "ProcessSpecificationInfo", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected ProcessSpecificationInfoType processSpecificationInfo;

    // A free-text reason. The element is marked required, but the setter accepts null.
    @XmlElement(name = "Reason", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected String reason;

    // Qualified as Exception.ExceptionType to name the nested class, which holds which kind of
    // exception applies.
    @XmlElement(name = "ExceptionType", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected Exception.ExceptionType exceptionType;

    // This is the only optional child of the signal, so null leaves ExceptionMessage out.
    @XmlElement(name = "ExceptionMessage", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
    protected String exceptionMessage;

    public void setOriginalMessageIdentifier(String value) {
        this.originalMessageIdentifier = value;
    }

    public void setOriginalMessageDateTime(XMLGregorianCalendar value) {
        this.originalMessageDateTime = value;
    }

    public void setThisMessageDateTime(XMLGregorianCalendar value) {
        this.thisMessageDateTime = value;
    }

    public void setFromPartyInfo(PartyInfoType value) {
        this.fromPartyInfo = value;
    }

    public void setToPartyInfo(PartyInfoType value) {
        this.toPartyInfo = value;
    }

    public void setFromRole(RoleType value) {
        this.fromRole = value;
    }

    public void setToRole(RoleType value) {
        this.toRole = value;
    }

    public void setProcessSpecificationInfo(ProcessSpecificationInfoType value) {
        this.processSpecificationInfo = value;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String value) {
        this.reason = value;
    }

    // Returns the nested holder, from which the caller reads whichever kind field is set.
    public Exception.ExceptionType getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(Exception.ExceptionType value) {
        this.exceptionType = value;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String value) {
        this.exceptionMessage = value;
    }

    /**
     * The kind of exception: a receipt, acceptance or general exception; one of the three is set.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "receiptException", "acceptanceException", "generalException" })
    public static class ExceptionType {

        // Each of the three kind fields is optional. The setters never clear the other two, so
        // setting more than one writes all of them in propOrder: receipt, acceptance, general.
        @XmlElement(name = "ReceiptException", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
        protected String receiptException;

        @XmlElement(name = "AcceptanceException", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
        protected String acceptanceException;

        // There is only a setter here, but JAXB reads and writes the value through the field.
        @XmlElement(name = "GeneralException", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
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

        public void setGeneralException(String value) {
            this.generalException = value;
        }
    }
}
