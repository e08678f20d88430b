/*
 * Binds an ebMS3 Receipt whose content is any list of elements, so its shape depends on what is
 * added.
 */
package com.tibco.ax.ebms3.ebxmltags;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ebMS3 Receipt: any content, such as a UserMessage copy or NonRepudiationInformation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Receipt", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", propOrder = { "any" })
public class Receipt implements EBMS3Tag {

    // With lax set, elements whose names the JAXB context knows are unmarshalled into their bound
    // classes, and all others are kept as DOM Element objects.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    // Creates the list lazily and returns the live list, so added objects are marshalled in the
    // order they were added.
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }
}
