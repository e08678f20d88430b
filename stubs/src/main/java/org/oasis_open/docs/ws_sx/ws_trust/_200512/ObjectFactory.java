// Stand-in for the WS-Trust 1.3 JAXB ObjectFactory: the root elements of a token request and of its response.
package org.oasis_open.docs.ws_sx.ws_trust._200512;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares only these two root elements, whereas the generated WS-Trust factory has a create
 * method for each element of the schema.
 */
@XmlRegistry
public class ObjectFactory {
    private static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
    private static final QName RST = new QName(WST, "RequestSecurityToken");
    private static final QName RSTRC = new QName(WST, "RequestSecurityTokenResponseCollection");

    public RequestSecurityTokenType createRequestSecurityTokenType() {
        return new RequestSecurityTokenType();
    }

    public RequestSecurityTokenResponseCollectionType createRequestSecurityTokenResponseCollectionType() {
        return new RequestSecurityTokenResponseCollectionType();
    }

    @XmlElementDecl(namespace = WST, name = "RequestSecurityToken")
    public JAXBElement<RequestSecurityTokenType> createRequestSecurityToken(RequestSecurityTokenType value) {
        return new JAXBElement<RequestSecurityTokenType>(RST, RequestSecurityTokenType.class, null, value);
    }

    @XmlElementDecl(namespace = WST, name = "RequestSecurityTokenResponseCollection")
    public JAXBElement<RequestSecurityTokenResponseCollectionType> createRequestSecurityTokenResponseCollection(
            RequestSecurityTokenResponseCollectionType value) {
        return new JAXBElement<RequestSecurityTokenResponseCollectionType>(RSTRC,
                RequestSecurityTokenResponseCollectionType.class, null, value);
    }
}
