// Stand-in for the WS-Trust 1.3 JAXB type RequestSecurityTokenResponseCollectionType: the responses to a token request, kept as DOM.
package org.oasis_open.docs.ws_sx.ws_trust._200512;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestSecurityTokenResponseCollectionType")
public class RequestSecurityTokenResponseCollectionType {
    @XmlAnyElement
    protected List<Element> requestSecurityTokenResponse = new ArrayList<Element>();

    /** The wst:RequestSecurityTokenResponse elements. */
    public List<Element> getRequestSecurityTokenResponse() {
        return requestSecurityTokenResponse;
    }
}
