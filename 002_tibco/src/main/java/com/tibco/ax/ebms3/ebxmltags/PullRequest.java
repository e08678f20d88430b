package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * ebMS3 PullRequest for a message partition channel. refMsgId names one message to pull
 * when a selected message is asked for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PullRequest", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
public class PullRequest implements EBMS3Tag {

    @XmlAttribute(name = "mpc")
    protected String mpc;

    @XmlAttribute(name = "refMsgId")
    protected String refMsgId;

    public String getMpc() {
        return mpc;
    }

    public void setMpc(String value) {
        this.mpc = value;
    }

    public String getRefMsgId() {
        return refMsgId;
    }

    public void setRefMsgId(String value) {
        this.refMsgId = value;
    }
}
