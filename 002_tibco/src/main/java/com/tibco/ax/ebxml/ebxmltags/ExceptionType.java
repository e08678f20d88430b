/*
 * JAXB-bound ExceptionType of a BPSS signal: three optional string elements, written in the order
 * receipt, acceptance, general.
 */
package com.tibco.ax.ebxml.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * BPSS ExceptionType: a receipt, acceptance or general exception; one of the three is set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExceptionType", propOrder = { "receiptException", "acceptanceException", "generalException" })
public class ExceptionType implements java.io.Serializable {

    // Fields left null are omitted on output, so setting only one of them yields a single child
    // element.
    @XmlElement(name = "ReceiptException", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
    protected String receiptException;

    @XmlElement(name = "AcceptanceException", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
    protected String acceptanceException;

    @XmlElement(name = "GeneralException", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
    protected String generalException;

    // Null when the unmarshalled signal carried no ReceiptException element.
    public String getReceiptException() {
        return receiptException;
    }

    public void setReceiptException(String value) {
        this.receiptException = value;
    }

    // Null when the unmarshalled signal carried no AcceptanceException element.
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
