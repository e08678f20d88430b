/*
 * Binds the ebBP ReceiptAcknowledgement signal as a root element. Its first eight children match
 * the Exception signal in the same order. It then ends with an optional NonRepudiationInformation
 * that lists the received parts by identifier or signature reference. propOrder fixes that order
 * on output, whatever order the setters are called in. Only setters exist, so Java code fills an
 * instance for marshalling, and JAXB fills the fields directly when reading one.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * ebBP ReceiptAcknowledgement signal, with the non-repudiation information of the received parts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "originalMessageIdentifier", "originalMessageDateTime", "thisMessageDateTime", "fromPartyInfo", "toPartyInfo", "fromRole", "toRole", "processSpecificationInfo", "nonRepudiationInformation" })
@XmlRootElement(name = "ReceiptAcknowledgement", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
public class ReceiptAcknowledgement {

    // A plain string naming the acknowledged message. Nothing here checks it against any
    // MessageInfo id.
    @XmlElement(name = "OriginalMessageIdentifier", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected String originalMessageIdentifier;

    // The two calendar fields are separate: this one holds the acknowledged message's time, and
    // the next holds this signal's own time.
    @XmlElement(name = "OriginalMessageDateTime", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected XMLGregorianCalendar originalMessageDateTime;

    @XmlElement(name = "ThisMessageDateTime", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected XMLGregorianCalendar thisMessageDateTime;

    // Uses the ebBP PartyInfoType, so each party is a single id with its type.
    @XmlElement(name = "FromPartyInfo", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected PartyInfoType fromPartyInfo;

    @XmlElement(name = "ToPartyInfo", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected PartyInfoType toPartyInfo;

    @XmlElement(name = "FromRole", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected RoleType fromRole;

    @XmlElement(name = "ToRole", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected RoleType toRole;

    // Marked required, but the setter accepts null, so nothing here ensures the process details
    // are present.
    @XmlElement(name = "ProcessSpecificationInfo", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", required = true)
    protected ProcessSpecificationInfoType processSpecificationInfo;

    // The only optional child. Null writes the acknowledgement with no non-repudiation data, while
    // an empty NonRepudiationInformation still writes an empty element.
    @XmlElement(name = "NonRepudiationInformation", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
    protected NonRepudiationInformation nonRepudiationInformation;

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

    // Stores the given object itself, so entries added to its list later still appear in the
    // output.
    public void setNonRepudiationInformation(NonRepudiationInformation value) {
        this.nonRepudiationInformation = value;
    }
}
