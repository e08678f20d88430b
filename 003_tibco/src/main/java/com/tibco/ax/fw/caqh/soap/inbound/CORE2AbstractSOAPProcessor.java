/*
 * Parses inbound SOAP 1.2 envelopes and hands each one to a concrete processor subclass, chosen by
 * the local name of the first element in the SOAP body. For requests, parse builds a SAAJ message
 * from the HTTP headers and stream, picks the subclass and attaches a fresh CAQHSOAPRequest. It
 * then runs, in order, header credential extraction, the subclass's processSOAPMessage,
 * checkConfiguration and checkUser. parseResponse does the same dispatch for responses but only
 * calls processSOAPResponse. The shared requestObject gathers credentials and error code/message,
 * and bGenSOAPFault, set by checkConfiguration, makes getFault serialize a SOAP 1.2 fault built
 * from that error data.
 */
package com.tibco.ax.fw.caqh.soap.inbound;

import com.tibco.ax.fw.caqh.soap.ICAQHSOAPRequestObject;
import com.tibco.ax.fw.caqh.util.CAQHUtils;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.auth.IAuthResult;
import com.tibco.ax.fw.runtime.auth.LdapAuthException;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;
import com.tibco.ax.tcm.share.util.MiscUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.jaxws.message.util.SAAJConverter;
import org.apache.axis2.jaxws.message.util.impl.SAAJConverterFactoryImpl;
import org.apache.turbine.util.StringUtils;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Abstract base for the CORE2 SOAP processors; subclasses supply message and response processing,
 * while this class holds the shared parsing, credential, configuration and fault logic.
 */
@SuppressWarnings("deprecation")
public abstract class CORE2AbstractSOAPProcessor implements
        ICAQHSOAPProcessor {

    /**
     * Per-transaction context; checkUser reads its config repository and getFault writes the fault
     * content type onto its business message.
     */
    protected transient MessageContext mMessageContext;
    protected transient InputStream mInputStream;
    /**
     * SAAJ view of the received envelope; parseSOAPHeader and checkConfiguration both read it, so
     * it must be set before either runs.
     */
    protected SOAPMessage mSOAP;
    /**
     * Assigned by parse or parseResponse right after construction, so it is not yet set while a
     * subclass constructor runs.
     */
    protected ICAQHSOAPRequestObject requestObject;
    /**
     * Starts true, so isAuthenticated reports true until checkUser runs and overwrites it with the
     * real outcome.
     */
    protected boolean bAuthenticated = true;
    /**
     * Set only by checkConfiguration; getFault returns null unless this is true.
     */
    protected boolean bGenSOAPFault = false;
    /**
     * Axiom SOAP 1.2 factory shared by createOBSOAPHeader and getFault to build envelopes.
     */
    protected SOAPFactory soapfac = OMAbstractFactory.getSOAP12Factory();

    /**
     * Is username valid?
     *
     * @return
     */
    public boolean isAuthenticated() {
        return bAuthenticated;
    }

    /**
     * Initialize schema validator
     *
     * @throws Exception
     */
    protected static void initSchema() throws Exception {
        // Stores a W3C XML Schema factory in the static field that getSchema later compiles the
        // rule schema with.
        String schema_uri = XMLConstants.W3C_XML_SCHEMA_NS_URI;
        factory = SchemaFactory.newInstance(schema_uri);
        String saxImpl = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
        // Setting this system property changes the TransformerFactory implementation for the whole
        // JVM, not just for this class.
        System.setProperty("javax.xml.transform.TransformerFactory", saxImpl);
    }

    /**
     * @return Schema
     * @throws SAXException
     */
    protected Schema getSchema() throws SAXException {
        // Loads and compiles the schema from the classpath on every call, so each validate call
        // pays that cost; the stream is closed in finally and a close failure is ignored.
        InputStream is = MiscUtils.resource2Stream("com/tibco/ax/fw/caqh/soap/resource/CORERule2.2.0.xsd");
        try {
            return factory.newSchema(new StreamSource(is));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
        }
    }
    /**
     * Declared above the static block so their null initializers run first; Java runs static
     * initializers in textual order, so moving these below the block would reset the values it
     * assigns.
     */
    static SAAJConverter saajConverter = null;
    static SchemaFactory factory = null;

    static {
        // The converter is set up before the schema factory, and a failure in initSchema is
        // swallowed, leaving factory null so getSchema cannot compile a schema.
        init();
        try {
            initSchema();
        } catch (Exception ex) {
        }
    }

    /**
     * Initialize converter factory
     */
    static void init() {
        // The converter turns SAAJ elements into Axiom elements for validate.
        SAAJConverterFactoryImpl converterFact = new SAAJConverterFactoryImpl();
        saajConverter = converterFact.getSAAJConverter();

    }

    /**
     * Parse SOAP header
     */
    protected final void parseSOAPHeader() {
        try {

            // Walks exactly three levels below the SOAP header (header child, its child, then
            // grandchildren), which matches a Security/UsernameToken/Username+Password layout;
            // text and other non-element nodes are skipped at each level by the instanceof checks.
            Iterator<?> hdrIter = mSOAP.getSOAPHeader().getChildElements();
            while (hdrIter.hasNext()) {

                Object o = hdrIter.next();
                if (o instanceof SOAPElement) {

                    SOAPElement sec = (SOAPElement) o;
                    Iterator<?> secIter = sec.getChildElements();
                    while (secIter.hasNext()) {

                        o = secIter.next();
                        if (o instanceof SOAPElement) {

                            SOAPElement usertoken = (SOAPElement) o;
                            Iterator<?> usertokenIter = usertoken
                                    .getChildElements();
                            while (usertokenIter.hasNext()) {

                                o = usertokenIter.next();
                                if (o instanceof SOAPElement) {

                                    SOAPElement el = (SOAPElement) o;

                                    // Only local names are compared, so Username or Password
                                    // elements under any namespace are accepted; if several
                                    // appear, the last one read wins.
                                    if (el.getLocalName().equals("Username")) {

                                        // Text is trimmed, so surrounding whitespace in the header
                                        // never reaches authentication; a SOAPException anywhere
                                        // leaves the credentials unset, and checkUser then treats
                                        // the user as unauthenticated.
                                        requestObject.setUserName(el
                                                .getTextContent().trim());
                                    } else if (el.getLocalName().equals(
                                            "Password")) {

                                        requestObject.setPassword(el
                                                .getTextContent().trim()
                                                .toCharArray());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (SOAPException se) {
        }
    }

    public org.apache.axiom.soap.SOAPMessage createOBSOAPHeader(
            MessageContext context) {
        // Create the SOAPMessage
        org.apache.axiom.soap.SOAPMessage msg;
        // Builds a fresh SOAP 1.2 envelope holding only a header with a WS-Security UsernameToken;
        // the credentials come from the context's CAQH map under the keys UserName and Password.
        OMNamespace ns = soapfac.createOMNamespace(
                "http://www.w3.org/2003/05/soap-envelope", "soapenv");
        msg = soapfac.createSOAPMessage();
        SOAPEnvelope env = soapfac.createSOAPEnvelope(ns);
        msg.setSOAPEnvelope(env);
        SOAPHeader hdr = soapfac.createSOAPHeader(env);
        // create all the WSSEC Header

        OMNamespace wsuns = soapfac
                .createOMNamespace(
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
                        "wsu");
        OMElement sec = soapfac
                .createOMElement(
                        new QName(
                                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                "Security", "wsse"));
        OMElement usernametoken = soapfac
                .createOMElement(new QName(
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                        "UsernameToken", "wsse"));
        // Username and Password reuse the UsernameToken's namespace URI and prefix so all three
        // share the security namespace.
        OMElement username = soapfac.createOMElement("Username",
                usernametoken.getNamespaceURI(), usernametoken.getPrefix());
        OMElement password = soapfac.createOMElement("Password",
                usernametoken.getNamespaceURI(), usernametoken.getPrefix());

        // Username gets a fixed Id attribute in the security utility namespace, and Password gets
        // a Type attribute declaring the password is sent as plain text.
        OMAttribute uatr = soapfac.createOMAttribute("Id", wsuns,
                "Username-232232");
        username.addAttribute(uatr);
        password.addAttribute("Type",
                "http://docs.oasis-open.org/wss/2004/01/"
                + "oasis-200401-wss-username-token-profile-1.0#PasswordText",
                null);
        // A key absent from the map yields null, which is then passed to setText.
        Map<String, String> caqhMap = context.getCaqhMap();
        String user = caqhMap.get("UserName");
        String passwordva = caqhMap.get("Password");

        username.setText(user);
        password.setText(passwordva);

        // Elements are attached only after all are built; the addChild order puts Username before
        // Password inside the token.
        hdr.addChild(sec);
        sec.addChild(usernametoken);
        usernametoken.addChild(username);
        usernametoken.addChild(password);

        return msg;
    }

    /**
     * Authenticate user
     *
     * @return
     */
    protected final boolean checkUser() {
        // Authenticates only when both username and password are non-empty; otherwise it returns
        // false without setting any error code.
        IRepository repo = mMessageContext.getConfigReader().repo();
        boolean authenticated = false;
        try {

            if (!StringUtils.isEmpty(requestObject.getUserName())
                    && !StringUtils.isEmpty(requestObject.getPassword())) {
                // The sender ID goes to the external authentication along with the credentials; a
                // null result counts as not authenticated.
                IAuthResult result = CAQHUtils.authenticateExternalUsers(repo,
                        requestObject.getSenderID(), requestObject
                                .getUserName(), requestObject.getPassword());
                if (null != result) {
                    authenticated = result.authenticated();
                }
            }
        } catch (LdapAuthException le) {
            // Only an LDAP failure records an error on requestObject, with code UnAuthorized; the
            // other false outcomes leave the error fields untouched.
            authenticated = false;
            requestObject.setErrorCode("UnAuthorized");
            requestObject
                    .setErrorMessage("UnAuthorized username or password sent to validate");
            requestObject.isError(true);
        }
        // The outcome is kept in bAuthenticated so callers can read it later through
        // isAuthenticated.
        bAuthenticated = authenticated;
        return authenticated;
    }

    /**
     * Hook for the subclass to read the request body; parse calls it after header parsing and
     * before checkConfiguration.
     */
    public abstract void processSOAPMessage() throws Exception;

    /**
     * Process SOAP response
     *
     * @throws Exception
     */
    public abstract void processSOAPResponse() throws Exception;

    /**
     * Hook for the subclass to build the response stream for the given request.
     */
    public abstract BufferedFileInputStream createResponse(Object request)
            throws Exception;

    /**
     * Build the SOAP fault response, if a fault was flagged.
     *
     * @return the serialized fault, or null if there is no fault
     * @throws Exception
     */
    public BufferedFileInputStream getFault() throws Exception {
        // No flagged fault means no envelope is built and null is returned.
        if (!getSOAPFault()) {
            return null;
        }
        // Create the SOAPMessage
        OMNamespace ns = soapfac.createOMNamespace(
                "http://www.w3.org/2003/05/soap-envelope", "env");
        // The fault sits in the body under the SOAPFault_QNAME element, with Code/Value taking the
        // error code and Reason/Text taking the error message, all in the envelope namespace.
        org.apache.axiom.soap.SOAPMessage msg = soapfac.createSOAPMessage();
        SOAPEnvelope env = soapfac.createSOAPEnvelope(ns);
        msg.setSOAPEnvelope(env);
        SOAPHeader hdr = soapfac.createSOAPHeader(env);
        env.addChild(hdr);
        SOAPBody body = soapfac.createSOAPBody(env);
        OMElement bodyElem = soapfac.createOMElement(SOAPFault_QNAME);
        (body).addChild(bodyElem);
        soapfac.createOMNamespace(
                SOAPFault_QNAME.getNamespaceURI(), SOAPFault_QNAME.getPrefix());

        OMElement child = soapfac.createOMElement("Code", ns, body);
        bodyElem.addChild(child);
        OMElement value = soapfac.createOMElement("Value", ns, body);
        value.setText(requestObject.getErrorCode());
        child.addChild(value);

        child = soapfac.createOMElement("Reason", ns, body);
        value = soapfac.createOMElement("Text", ns, body);
        value.setText(requestObject.getErrorMessage());
        bodyElem.addChild(child);
        child.addChild(value);
        // Plain SOAP 1.2 output with no MTOM or attachments; the content type is read back from
        // the format so the value stored on the business message matches what the serializer
        // writes.
        OMOutputFormat oof = new OMOutputFormat();
        oof.setDoOptimize(false);
        oof.setDoingSWA(false);
        String cType = "application/soap+xml; charset=UTF-8";
        oof.setContentType(cType);
        oof.setSOAP11(false);
        cType = oof.getContentType();
        // Serialize the envelope to a buffered stream

        BufferedFileOutputStream bos = new BufferedFileOutputStream();

        // serializeAndConsume streams the tree and consumes it, so this envelope cannot be
        // serialized a second time.
        env.serializeAndConsume(bos, oof);

        // Side effect: the business message's content type is switched to the fault's SOAP 1.2
        // content type.
        mMessageContext.getBusinessMsg().getMessage().setContentType(cType);
        BufferedFileInputStream bfis = new BufferedFileInputStream(
                bos);
        return bfis;
    }

    /**
     * Get the SOAPMessage
     *
     * @return
     */
    public abstract SOAPMessage getSOAPMessage();

    /**
     * Build the outbound request
     *
     * @return BufferedFileInputStream
     * @throws Exception
     */
    protected abstract BufferedFileInputStream createOBRequest(
            org.apache.axiom.soap.SOAPMessage msg, Object request) throws Exception;

    /**
     * Parse SOAP request and create the correct wrapper.
     *
     * @param context - Context for the whole transaction
     * @param is - InputStream containing a SOAPMessage
     * @return
     * @throws Exception
     */
    public static CORE2AbstractSOAPProcessor parse(
            IBMessageContext context, InputStream is) throws Exception {
        // The transport is cast to HttpTransport, so parse works only for HTTP-delivered messages;
        // every header is copied into MimeHeaders so SAAJ can read the content type while parsing.
        CORE2AbstractSOAPProcessor processor = null;
        GatewayTransport gtwy = context.getTransport();
        HttpTransport http = (HttpTransport) gtwy;
        Iterator hdrs = http.getHeaders().entrySet().iterator();
        MimeHeaders mm = new MimeHeaders();
        while (hdrs.hasNext()) {
            Map.Entry kv = (Map.Entry) hdrs.next();
            mm.addHeader((String) kv.getKey(), (String) kv.getValue());
        }
        SOAPMessage soap = createSOAPMessage(mm, is);
        // Defaults to request_message; only the two retrieval requests switch to pull_request.
        // Example: a body rooted at COREEnvelopeBatchResultsRetrievalRequest yields a
        // CORE2BatchResultsRetrieveRequestProcessor with type pull_request and the context marked
        // as a CAQH batch.
        String msgType = "request_message";
        String soapBody = getBodyElement(soap);
        if ("COREEnvelopeRealTimeRequest".equals(soapBody)) {
            processor = new CORE2RealTimeSOAPProcessor(context, soap);
            processor.requestObject = new CAQHSOAPRequest(msgType);
            context.setCAQHMessage(true);
            context.setIsCAQHBatch(false);
        } else if ("COREEnvelopeBatchSubmission".equals(soapBody)) {
            processor = new CORE2BatchSubmitTransactionProcessor(context, soap);
            processor.requestObject = new CAQHSOAPRequest(msgType);
            context.setCAQHMessage(true);
            context.setIsCAQHBatch(true);
        } else if ("COREEnvelopeBatchSubmissionAckRetrievalRequest".equals(soapBody)) {
            msgType = "pull_request";
            processor = new CORE2BatchSubmitAckRetrieveRequestProcessor(context,
                    soap);
            processor.requestObject = new CAQHSOAPRequest(msgType);
            context.setCAQHMessage(true);
            context.setIsCAQHBatch(true);
        } else if ("COREEnvelopeBatchResultsRetrievalRequest".equals(soapBody)) {
            msgType = "pull_request";
            processor = new CORE2BatchResultsRetrieveRequestProcessor(context,
                    soap);
            processor.requestObject = new CAQHSOAPRequest(msgType);
            context.setCAQHMessage(true);
            context.setIsCAQHBatch(true);
        } else if ("COREEnvelopeBatchResultsAckSubmission".equals(soapBody)) {
            processor = new CORE2BatchResultsAckSubmitProcessor(context, soap);
            processor.requestObject = new CAQHSOAPRequest(msgType);
            context.setCAQHMessage(true);
            context.setIsCAQHBatch(true);
        }
        // An unrecognized body root returns null and runs no checks. The order matters: header
        // parsing fills the credentials checkUser needs, and checkConfiguration and checkUser read
        // sender and receiver IDs from requestObject.
        if (null != processor) {
            processor.parseSOAPHeader();

            processor.processSOAPMessage();
            processor.checkConfiguration();
            // The authentication result is kept in bAuthenticated rather than acted on here;
            // callers use isAuthenticated.
            if (!processor.checkUser()) {
            }
        }
        return processor;
    }

    /**
     * Get top level tag in SOAP message
     *
     * @param soap
     * @return
     * @throws SOAPException
     */
    private static String getBodyElement(SOAPMessage soap) throws SOAPException {
        // Returns the local name of the first element child of the body, ignoring its namespace,
        // or null when the body has no element children.
        Iterator<?> childElems;
        String soapBody = null;
        childElems = soap.getSOAPBody().getChildElements();
        while (childElems.hasNext()) {
            Object o = childElems.next();
            if (!(o instanceof SOAPElement)) {
                continue;
            }
            SOAPElement el = (SOAPElement) o;
            if (el.getNodeType() == Node.ELEMENT_NODE) {
                soapBody = el.getLocalName();
                break;
            }
        }
        return soapBody;
    }

    /**
     * Parse a CAQH SOAP Response
     *
     * @param soap
     * @return
     * @throws Exception
     */
    public static ICAQHSOAPProcessor parseResponse(SOAPMessage soap,
            MessageContext context, String msgType) throws Exception {
        // Unlike parse, no header, configuration or user checks run here, and the caller supplies
        // msgType; a body with no recognized root returns null.
        CORE2AbstractSOAPProcessor processor = null;

        String soapBody = getBodyElement(soap);
        if ("COREEnvelopeRealTimeResponse".equals(soapBody)) {
            processor = new CORE2RealTimeSOAPProcessor(context, soap);
            processor.requestObject = new CAQHSOAPRequest(msgType);
            context.setCAQHMessage(true);
            context.setIsCAQHBatch(false);
        } else if ("COREEnvelopeBatchSubmissionResponse".equals(soapBody)) {
            processor = new CORE2BatchSubmitTransactionProcessor(context, soap);
            processor.requestObject = new CAQHSOAPRequest(msgType);
            context.setCAQHMessage(true);
            context.setIsCAQHBatch(true);
        } else if ("COREEnvelopeBatchResultsRetrievalResponse".equals(soapBody)) {
            processor = new CORE2BatchResultsRetrieveRequestProcessor(context,
                    soap);
            processor.requestObject = new CAQHSOAPRequest(msgType);
            context.setCAQHMessage(true);
            context.setIsCAQHBatch(true);
        } else if ("COREEnvelopeBatchResultsAckSubmissionResponse".equals(soapBody)) {
            processor = new CORE2BatchResultsAckSubmitProcessor(context, soap);
            processor.requestObject = new CAQHSOAPRequest(msgType);
            context.setCAQHMessage(true);
            context.setIsCAQHBatch(true);
        } else if ("COREEnvelopeBatchSubmissionAckRetrievalResponse".equals(soapBody)) {
            processor = new CORE2BatchSubmitAckRetrieveRequestProcessor(context,
                    soap);
            processor.requestObject = new CAQHSOAPRequest(msgType);
            context.setCAQHMessage(true);
            context.setIsCAQHBatch(true);
        }
        if (null != processor) {
            processor.processSOAPResponse();
        }
        return processor;
    }

    /**
     * Create a SOAPMessage from inputstream containing a SOAPMessage
     *
     * @param hdrs
     * @param is
     * @return
     * @throws Exception
     */
    public static SOAPMessage createSOAPMessage(MimeHeaders hdrs, InputStream is) throws Exception {
        SOAPMessage msg = null;

        // Always uses a SOAP 1.2 message factory, created anew on each call, and reads the message
        // from the stream using the given MIME headers.
        MessageFactory mf = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);

        msg = mf.createMessage(hdrs, is);
        return msg;
    }

    /**
     * Validate element
     *
     * @param el SOAPElement
     * @throws Exception
     */
    @Override
    public void validate(SOAPElement el) throws Exception {
        // Converts the SAAJ element to Axiom and streams it through a StAX source into a validator
        // for the rule schema; the error handler receives the same stream reader.
        Validator val = getSchema().newValidator();
        OMElement om = saajConverter.toOM(el);
        XMLStreamReader streamReader = om.getXMLStreamReader();
        Source staxSrc = new StAXSource(streamReader);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Result xmlResult = new StAXResult(XMLOutputFactory.newInstance().createXMLStreamWriter(bos));
        val.setErrorHandler(new CORE2ErrorHandler(streamReader));
        try {
            val.validate(staxSrc, xmlResult);
        } catch (SAXException se) {
            // The schema error is printed and then rethrown, so callers still see the validation
            // failure.
            se.printStackTrace();
            throw se;
        }
    }

    /**
     * Validate configuration messages for sender and receiver
     */
    @Override
    public void checkConfiguration() {
        // Checks run in a fixed order (sender profile, then receiver profile, then envelope
        // namespace) and stop at the first failure, so only one error is recorded. Example: an
        // unknown sender X gives code Sender with message "Sender X cannot be identified.", and
        // the receiver is never looked up.
        IConfigReader reader = mMessageContext.getConfigReader();
        IParticipant fromTP = reader.getProfileByName(requestObject.getSenderID());
        if (fromTP == null) {
            bGenSOAPFault = true;
            requestObject.isError(true);
            requestObject.setErrorCode("Sender");
            requestObject.setErrorMessage("Sender " + requestObject.getSenderID() + " cannot be identified.");
            return;
        }

        IParticipant toTP = reader
                .getProfileByName(requestObject.getReceiverID());
        if (toTP == null) {
            bGenSOAPFault = true;
            requestObject.isError(true);
            requestObject.setErrorCode("Receiver");
            requestObject
                    .setErrorMessage("Receiver " + requestObject.getReceiverID()
                    + " cannot be identified.");
            return;
        }
        String ns = null;
        try {
            // If the envelope cannot be read, ns stays null and the comparison below fails, which
            // reports VersionMismatch.
            ns = mSOAP.getSOAPPart().getEnvelope().getNamespaceURI();

        } catch (SOAPException se) {
        }
        // The envelope namespace must equal the namespace of SOAPFault_QNAME; anything else is
        // treated as an unacceptable envelope version.
        if (!SOAPFault_QNAME.getNamespaceURI().equals(ns)) {
            bGenSOAPFault = true;
            requestObject.isError(true);
            requestObject.setErrorCode("VersionMismatch");
            requestObject
                    .setErrorMessage("The version of the envelope received is not acceptable.");
            return;
        }
    }

    /**
     * Is there a SOAP fault?
     *
     * @return true if yes
     */
    public boolean getSOAPFault() {
        // Reports whether checkConfiguration flagged a fault; getFault builds a fault response
        // only when this is true.
        return bGenSOAPFault;
    }

    @Override
    public boolean isRealTimeRequest() {
        return false;
    }
}
