/*
 * Binds an ebMS3 SignalMessage for JAXB: a required MessageInfo, then optional PullRequest,
 * Receipt and Error elements, marshalled in that order. Error here is the class of this package,
 * which shadows java.lang.Error.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebMS3 SignalMessage: a pull request, a receipt or errors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignalMessage", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", propOrder = { "messageInfo", "pullRequest", "receipt", "error" })
public class SignalMessage implements EBMS3Tag {

    @XmlElement(name = "MessageInfo", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", required = true)
    protected MessageInfo messageInfo;

    @XmlElement(name = "PullRequest", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected PullRequest pullRequest;

    @XmlElement(name = "Receipt", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected Receipt receipt;

    // Holds the repeated Error elements; null until unmarshalled or until getError first creates
    // the list.
    @XmlElement(name = "Error", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected List<Error> error;

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(MessageInfo value) {
        this.messageInfo = value;
    }

    public PullRequest getPullRequest() {
        return pullRequest;
    }

    public void setPullRequest(PullRequest value) {
        this.pullRequest = value;
    }

    // The receipt and the error list have no setters; errors are added through the list that
    // getError returns.
    public Receipt getReceipt() {
        return receipt;
    }

    // Creates an empty list on the first call, so it never returns null. It returns the live list,
    // so anything added to it is marshalled with the signal.
    public List<Error> getError() {
        if (error == null) {
            error = new ArrayList<Error>();
        }
        return this.error;
    }
}
