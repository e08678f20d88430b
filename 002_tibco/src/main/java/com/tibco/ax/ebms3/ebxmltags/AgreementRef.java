/*
 * Binds the ebMS3 AgreementRef element by field: the agreement name is the element text, and type
 * and pmode are attributes of the same element. JAXB reads and writes the fields directly, so the
 * accessors serve only Java callers.
 */
package com.tibco.ax.ebms3.ebxmltags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * ebMS3 AgreementRef: the agreement with its type and P-Mode.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgreementRef", namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/")
public class AgreementRef implements EBMS3Tag {

    @XmlValue
    protected String value;

    @XmlAttribute(name = "type")
    protected String type;

    /**
     * The pmode attribute is optional, and a null value leaves it out when marshalled.
     */
    @XmlAttribute(name = "pmode")
    protected String pmode;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getPmode() {
        return pmode;
    }

    public void setPmode(String value) {
        this.pmode = value;
    }
}
