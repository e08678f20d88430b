/*
 * Binds the ebBP NonRepudiationInformation root element as a list of MessagePartNRInformation
 * entries, one per part. The root element declaration lets it be marshalled on its own as well as
 * inside another element.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebBP NonRepudiationInformation: one MessagePartNRInformation per signed part.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "messagePartNRInformation" })
@XmlRootElement(name = "NonRepudiationInformation", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
public class NonRepudiationInformation implements java.io.Serializable {

    // Entries are written in list order.
    @XmlElement(name = "MessagePartNRInformation", namespace = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0")
    protected List<MessagePartNRInformation> messagePartNRInformation;

    // Creates the list on first use and returns it live. There is no setter to replace it, so
    // entries are appended through this getter.
    public List<MessagePartNRInformation> getMessagePartNRInformation() {
        if (messagePartNRInformation == null) {
            messagePartNRInformation = new ArrayList<MessagePartNRInformation>();
        }
        return this.messagePartNRInformation;
    }
}
