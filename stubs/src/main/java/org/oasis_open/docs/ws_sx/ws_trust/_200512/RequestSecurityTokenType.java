// Stand-in for the WS-Trust 1.3 JAXB type RequestSecurityTokenType: a token request, its child elements kept as DOM.
package org.oasis_open.docs.ws_sx.ws_trust._200512;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestSecurityTokenType")
public class RequestSecurityTokenType {
    @XmlAnyElement
    protected List<Element> any = new ArrayList<Element>();
    @XmlAttribute(name = "Context")
    protected String context;

    /** RequestType, AppliesTo, KeyType, KeySize and the like. */
    public List<Element> getAny() {
        return any;
    }

    public String getContext() {
        return context;
    }
}
