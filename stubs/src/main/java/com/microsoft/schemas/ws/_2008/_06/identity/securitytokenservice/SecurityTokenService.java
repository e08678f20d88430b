// Stand-in for the sign-in service (a government security token service, not rebuilt): issues the SAML assertion of a local file named by the endpoint address.
package com.microsoft.schemas.ws._2008._06.identity.securitytokenservice;

import java.io.File;
import java.net.URI;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceException;

import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseCollectionType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SecurityTokenService {
    private static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String SAML_ID = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLID";
    /** How long an issued token lives. */
    private static final int LIFETIME_MINUTES = 30;

    public IWSTrust13Sync getS007SecurityTokenServiceEndpoint() {
        return new Endpoint();
    }

    /**
     * The endpoint address must be a file: URL of a SAML assertion; any other address fails as an
     * unreachable service. Each issue gets a fresh proof key of the requested KeySize (bits).
     */
    private static class Endpoint implements IWSTrust13Sync, BindingProvider {
        private final Map<String, Object> mRequestContext = new HashMap<String, Object>();
        private final Map<String, Object> mResponseContext = new HashMap<String, Object>();

        /**
         * A generated JAX-WS port posts the request as SOAP to the endpoint address. This stub
         * never sends anything: it parses the assertion from a file: URL and builds the response
         * itself, with a fixed 30-minute lifetime and a locally drawn proof key, and it throws for
         * any other address.
         */
        public RequestSecurityTokenResponseCollectionType trust13Issue(RequestSecurityTokenType request) {
            Object address = mRequestContext.get(ENDPOINT_ADDRESS_PROPERTY);
            if (address == null || !address.toString().startsWith("file:")) {
                throw new WebServiceException("The security token service stand-in issues only the assertion of a"
                        + " local file (file: endpoint address); cannot reach " + address);
            }
            int keySize = 256;
            for (Element e : request.getAny()) {
                if ("KeySize".equals(e.getLocalName())) {
                    keySize = Integer.parseInt(e.getTextContent().trim());
                }
            }
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                Element assertion = dbf.newDocumentBuilder().parse(new File(new URI(address.toString())))
                        .getDocumentElement();
                String id = assertion.hasAttribute("ID") ? assertion.getAttribute("ID") : assertion.getAttribute("AssertionID");

                Document doc = dbf.newDocumentBuilder().newDocument();
                Element rstr = doc.createElementNS(WST, "wst:RequestSecurityTokenResponse");
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                long now = System.currentTimeMillis();
                Element lifetime = add(rstr, WST, "wst:Lifetime");
                add(lifetime, WSU, "wsu:Created").setTextContent(fmt.format(new Date(now)));
                add(lifetime, WSU, "wsu:Expires").setTextContent(fmt.format(new Date(now + LIFETIME_MINUTES * 60000L)));
                add(rstr, WST, "wst:RequestedSecurityToken").appendChild(doc.importNode(assertion, true));
                Element keyId = add(add(add(rstr, WST, "wst:RequestedAttachedReference"), WSSE,
                        "wsse:SecurityTokenReference"), WSSE, "wsse:KeyIdentifier");
                keyId.setAttribute("ValueType", SAML_ID);
                keyId.setTextContent(id);
                byte[] secret = new byte[keySize / 8];
                new SecureRandom().nextBytes(secret);
                add(add(rstr, WST, "wst:RequestedProofToken"), WST, "wst:BinarySecret")
                        .setTextContent(Base64.getEncoder().encodeToString(secret));

                RequestSecurityTokenResponseCollectionType response = new RequestSecurityTokenResponseCollectionType();
                response.getRequestSecurityTokenResponse().add(rstr);
                return response;
            } catch (Exception e) {
                throw new WebServiceException("Token could not be issued from " + address + ": " + e.getMessage(), e);
            }
        }

        private static Element add(Element parent, String ns, String name) {
            Element e = parent.getOwnerDocument().createElementNS(ns, name);
            parent.appendChild(e);
            return e;
        }

        public Map<String, Object> getRequestContext() {
            return mRequestContext;
        }

        public Map<String, Object> getResponseContext() {
            return mResponseContext;
        }

        /**
         * Gives null in this stub, whereas a JAX-WS proxy returns its Binding.
         */
        public Binding getBinding() {
            return null;
        }

        /**
         * Throws in this stub, whereas a SOAP-bound JAX-WS proxy returns a W3CEndpointReference.
         */
        public EndpointReference getEndpointReference() {
            throw new UnsupportedOperationException("No endpoint reference for a local token service");
        }

        public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
            throw new UnsupportedOperationException("No endpoint reference for a local token service");
        }
    }
}
