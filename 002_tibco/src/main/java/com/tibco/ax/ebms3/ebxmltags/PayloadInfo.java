/*
 * Binds ebMS3 PayloadInfo as the ordered list of PartInfo children.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebMS3 PayloadInfo: the parts of a user message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PayloadInfo", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", propOrder = { "partInfo" })
public class PayloadInfo implements EBMS3Tag {

    @XmlElement(name = "PartInfo", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
    protected List<PartInfo> partInfo;

    // Creates the list when first asked. The order of additions is the order in which PartInfo
    // elements are written.
    public List<PartInfo> getPartInfo() {
        if (partInfo == null) {
            partInfo = new ArrayList<PartInfo>();
        }
        return this.partInfo;
    }
}
