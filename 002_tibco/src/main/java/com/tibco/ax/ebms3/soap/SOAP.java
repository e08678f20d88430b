/*
 * Wraps one SAAJ SOAPMessage and provides editing of its envelope, header and body, copying of
 * attachments, creation of faults, and serialization. XML passed in as a string is parsed into a
 * DOM Document. The document's root element is converted to AXIOM and then into a SAAJ child of
 * the header or body, using a static converter that is created on first use and shared by all
 * instances. Most SAAJ SOAPException failures are printed and rethrown wrapped in BCSOAPException;
 * writeTo turns them into IOException, and two getters return null instead. Every method reads or
 * changes the same message, so edits made through one method show up in later reads and in writeTo
 * output.
 */
package com.tibco.ax.ebms3.soap;

import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.soap.BCSOAPException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.Detail;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.dom.jaxp.DOOMDocumentBuilderFactory;
import org.apache.axis2.jaxws.message.util.SAAJConverter;
import org.apache.axis2.jaxws.message.util.impl.SAAJConverterFactoryImpl;
import org.apache.axis2.saaj.AttachmentPartImpl;
import org.apache.axis2.saaj.PrefixedQName;
import org.apache.axis2.util.DefaultEntityResolver;
import org.apache.axis2.util.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SOAP {
    /*
     * Converter used to turn AXIOM elements into SAAJ elements
     */
    static SAAJConverter saajConverter = null;

    /*
     * This method is used to initialize the converter.
     */
    static void init() {
        // Called by the element-adding and as-XML methods whenever the static converter is still
        // null. Once set, the converter is shared by every SOAP instance.
        SAAJConverterFactoryImpl converterFact = new SAAJConverterFactoryImpl();
        saajConverter = converterFact.getSAAJConverter();
    }

    /**
     * The wrapped message. The constructor stores this reference as given, and every method reads
     * or changes the message in place.
     */
    protected SOAPMessage mMessage;

    /**
     * Class Constructor
     */
    public SOAP(SOAPMessage pMessage) {
        this.mMessage = pMessage;
        // Sets a JVM-wide system property each time an instance is built. It therefore applies to
        // any code in the process that reads this AXIOM meta-factory property, not just to this
        // object.
        System.setProperty("org.apache.axiom.om.OMMetaFactory",
                "org.apache.axiom.om.impl.dom.factory.OMDOMMetaFactory");
    }

    public void addEnvelopeAttribute(QName qname, String value)
            throws BCSOAPException {
        try {
            // The QName is passed unchanged to the envelope. Any SAAJ failure is printed to
            // standard error and rethrown wrapped.
            mMessage.getSOAPPart().getEnvelope().addAttribute(qname, value);
        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }
    }

    public void addEnvelopeAttribute(String namespaceURI, String namespaceLocalname, String value)
            throws BCSOAPException {
        try {

            // The prefix is empty, so the attribute is named by namespace URI and local name only.
            PrefixedQName qname = new PrefixedQName(namespaceURI, namespaceLocalname, "");
            mMessage.getSOAPPart().getEnvelope()
                    .addAttribute(qname, value);
        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }

    }

    public Iterator getEnvelopeAttributes() throws BCSOAPException {
        try {
            // Returns the SAAJ iterator over the Name objects of the envelope's attributes.
            return mMessage.getSOAPPart().getEnvelope().getAllAttributes();
        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }

    }

    public void addEnvelopeNamespace(String prefix, String nsURI)
            throws BCSOAPException {
        try {
            // Adds a namespace declaration with the given prefix to the Envelope element, so the
            // prefix is in scope for the header, the body and their children.
            mMessage.getSOAPPart().getEnvelope().addNamespaceDeclaration(prefix, nsURI);
        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }

    }

    public Iterator getEnvelopeNamespacePrefixes() throws BCSOAPException {
        try {
            return mMessage.getSOAPPart().getEnvelope().getNamespacePrefixes();
        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }

    }

    public String getEnvelopeNamespaceURI(String nsPrefix) throws BCSOAPException {
        try {
            return mMessage.getSOAPPart().getEnvelope().getNamespaceURI(nsPrefix);
        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }
    }

    /**
     * This API gets the {@link SOAPPart} for this message.
     *
     * @return Document - The Soap Part of this message as a {@link Document} object.
     */
    public Document getEnvelope() {
        // In SAAJ, SOAPPart implements org.w3c.dom.Document, so the part itself is returned as the
        // Document. DOM changes made through it change the message directly.
        return mMessage.getSOAPPart();
    }

    public SOAPPart getSOAPPart() {
        return mMessage.getSOAPPart();
    }

    /**
     * Add a header element to this message.
     *
     * @param elementxml - the xml of the element to add to this message
     */
    public void addHeaderElement(String elementxml) throws BCSOAPException {
        // The string is encoded with the platform default charset. Its byte length, not its
        // character count, is compared against EBMS3Util.fileSizeThresHold to choose the parser.
        byte[] messageBytes = elementxml.getBytes();
        int size = messageBytes.length;
        InputStream is = new ByteArrayInputStream(messageBytes);
        Document d = null;
        try {
            // Above the threshold, the bytes are parsed through a DOOM document builder that has
            // Axis2's default entity resolver and parser error handler. At or below it,
            // XMLUtils.newDocument parses the stream directly. A string whose byte length exactly
            // equals the threshold takes the second path.
            if (size > EBMS3Util.fileSizeThresHold) {
                InputStreamReader isr = new InputStreamReader(is);
                InputSource inp = new InputSource(isr);
                DocumentBuilderFactory dbf = new DOOMDocumentBuilderFactory();
                DocumentBuilder db = dbf.newDocumentBuilder();
                db.setEntityResolver(new DefaultEntityResolver());
                db.setErrorHandler(new XMLUtils.ParserErrorHandler());
                d = db.parse(inp);
            } else {
                d = XMLUtils.newDocument(is);
            }
            // The parsed document is handed to the Document overload. Parse errors arrive as
            // SAXException and read errors as IOException, and each is printed and wrapped.
            addHeaderElement(d);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        } catch (SAXException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }
    }

    public void addBodyAttributes(String namespaceURI,
                                  String localPart,
                                  String prefix,
                                  String value) throws BCSOAPException {
        try {
            SOAPBody body = mMessage.getSOAPBody();
            SOAPEnvelope env = mMessage.getSOAPPart().getEnvelope();
            // The Name is built by the envelope from the local part, prefix and URI. It is then
            // set as an attribute on the Body element itself, not on a child.
            Name qname = env.createName(localPart, prefix, namespaceURI);
            body.addAttribute(qname, value);
        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }

    }

    public void addHeaderAttributes(String namespaceURI,
                                    String localPart,
                                    String prefix,
                                    String value) throws BCSOAPException {
        try {
            SOAPHeader header = mMessage.getSOAPHeader();
            SOAPEnvelope env = mMessage.getSOAPPart().getEnvelope();
            // Same as addBodyAttributes, except the attribute is set on the Header element.
            Name qname = env.createName(localPart, prefix, namespaceURI);
            header.addAttribute(qname, value);
        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }

    }

    /**
     * Add a header element to this {@link SOAP}.
     *
     * @param headerElementDoc - a DOM Document that contains the header element
     *                         to be added
     */
    public void addHeaderElement(Document headerElementDoc) throws BCSOAPException {
        // Only the document's root element is added. Comments or processing instructions outside
        // the root are not carried over.
        Element element = headerElementDoc.getDocumentElement();
        addHeaderElement(element);
    }

    /**
     * Add a header element to this {@link SOAP}.
     *
     * @param headerElement - a DOM Element Node
     */
    public void addHeaderElement(Element headerElement) throws BCSOAPException {
        // Creates the shared converter on first use, before any conversion is attempted.
        if (saajConverter == null) {
            init();
        }
        try {
            SOAPHeader header = mMessage.getSOAPHeader();
            OMElement om = null;
            try {
                // Converts the DOM element to AXIOM first. Any failure here is rethrown with a
                // fixed message, and the underlying exception is kept as the original.
                om = XMLUtils.toOM(headerElement);
            } catch (Exception e) {
                throw new BCSOAPException(
                        "Failed to create OMElement from header document", e);
            }
            // toSAAJ creates the SAAJ copy as a new child of the header. The cast assumes the
            // converter returns a SOAPHeaderElement when the parent is a header, and the actor on
            // the new element is then cleared.
            SOAPElement soapElement = saajConverter.toSAAJ(om, header);
            ((SOAPHeaderElement) soapElement).setActor(null);

        } catch (SOAPException e) {
            throw new BCSOAPException(e);
        }
    }

    public Iterator getHeaderElements() throws BCSOAPException {
        try {
            // getChildElements returns all child nodes of the Header, which can include text nodes
            // as well as elements.
            return mMessage.getSOAPHeader().getChildElements();
        } catch (SOAPException e) {
            throw new BCSOAPException(e);
        }
    }

    public String getHeaderElementsAsXML() throws BCSOAPException {
        if (saajConverter == null) {
            init();
        }
        // Concatenates the toString text of each SOAPHeaderElement child, in document order and
        // with no separator. Text nodes are skipped, so a header with no element children yields
        // an empty string.
        StringBuffer buffer = new StringBuffer();
        Iterator itr = getHeaderElements();
        while (itr.hasNext()) {
            Object nextNode = itr.next();
            if (nextNode instanceof SOAPHeaderElement) {
                buffer.append(nextNode.toString());
            }
        }
        return buffer.toString();
    }

    /**
     * Add a body element to this message.
     *
     * @param elementxml - the xml of the element to add to this message
     */
    public void addBodyElement(String elementxml) throws BCSOAPException {
        // Uses the same parser choice as addHeaderElement(String): a byte length above
        // EBMS3Util.fileSizeThresHold takes the DOOM builder path, and otherwise
        // XMLUtils.newDocument is used.
        byte[] messageBytes = elementxml.getBytes();
        InputStream is = new ByteArrayInputStream(messageBytes);
        Document d = null;
        int size = messageBytes.length;
        try {
            if (size > EBMS3Util.fileSizeThresHold) {
                InputStreamReader isr = new InputStreamReader(is);
                InputSource inp = new InputSource(isr);
                DocumentBuilderFactory dbf = new DOOMDocumentBuilderFactory();
                DocumentBuilder db = dbf.newDocumentBuilder();
                db.setEntityResolver(new DefaultEntityResolver());
                db.setErrorHandler(new XMLUtils.ParserErrorHandler());
                d = db.parse(inp);
            } else {
                d = XMLUtils.newDocument(is);
            }
            addBodyElement(d);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        } catch (SAXException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }
    }

    /**
     * Add a body element to this message.
     *
     * @param bodyElementDoc - a DOM Document that contains the body element to be added
     */
    public void addBodyElement(Document bodyElementDoc) throws BCSOAPException {
        // Only the root element of the document is added to the body.
        Element bodyElement = bodyElementDoc.getDocumentElement();
        addBodyElement(bodyElement);
    }

    /**
     * Add a body element to this {@link SOAP}.
     *
     * @param bodyElement - a DOM Element Node
     */
    public void addBodyElement(Element bodyElement) throws BCSOAPException {
        if (saajConverter == null) {
            init();
        }
        try {
            SOAPBody body = mMessage.getSOAPBody();

            OMElement om = null;
            try {
                // Converts the DOM element to AXIOM. A failure is rethrown with a fixed message
                // and the underlying exception kept as the original.
                om = XMLUtils.toOM(bodyElement);
            } catch (Exception e) {
                throw new BCSOAPException(
                        "Failed to create OMElement from the Document representing a Body element: ",
                        e);
            }
            // toSAAJ appends the converted element under the body. The returned SAAJ element is
            // not needed here.
            saajConverter.toSAAJ(om, body);

        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }
    }

    /**
     * This API returns the top level body child nodes
     *
     * @return Iterator - the child nodes of the SOAP body
     */
    public Iterator getBodyElements() throws BCSOAPException {
        try {
            // Like the header version, this returns every child node of the Body, including any
            // text nodes.
            return mMessage.getSOAPBody().getChildElements();
        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }
    }

    public Element getFirstBodyElement() throws BCSOAPException {
        Iterator iter = getBodyElements();
        Object obj;
        // Returns the first child that is a SOAPBodyElement, skipping text and other nodes.
        // Because SOAPFault extends SOAPBodyElement, a fault in the body is returned like any
        // other element. Returns null when the body has no such child.
        while (iter.hasNext()) {
            obj = iter.next();
            if (obj instanceof SOAPBodyElement) {
                return (Element) obj;
            }
        }
        return null;
    }

    public String getFirstBodyElementAsXML() throws BCSOAPException {
        Element el = getFirstBodyElement();
        if (el != null) {
            // Serialization is delegated to EBMS3Util. Null is returned when the body has no
            // element child.
            return EBMS3Util.w3cElement2String(el);
        }
        return null;
    }

    public String getBodyElementsAsXML() throws BCSOAPException {
        if (saajConverter == null) {
            init();
        }
        // Concatenates the toString text of each SOAPBodyElement child, in document order and with
        // no separator. Returns an empty string when the body has no element children.
        StringBuffer buffer = new StringBuffer();
        Iterator itr = getBodyElements();
        while (itr.hasNext()) {
            Object nextNode = itr.next();
            if (nextNode instanceof SOAPBodyElement) {
                buffer.append(nextNode.toString());
            }
        }
        return buffer.toString();
    }

    /**
     * This API sets namespace declaration to the body of this message
     *
     * @param prefix
     * @param nsURI
     * @throws BCSOAPException
     */
    public void addBodyNamespace(String prefix, String nsURI)
            throws BCSOAPException {
        try {
            // The declaration goes on the Body element, so it is in scope only for the body and
            // its children, not for the header.
            mMessage.getSOAPBody().addNamespaceDeclaration(prefix, nsURI);
        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }
    }

    /**
     * This API returns the prefixes of namespace declaration in the scope of
     * this body element
     *
     * @throws BCSOAPException
     */
    public Iterator getBodyNamespacePrefixes() throws BCSOAPException {
        try {
            return mMessage.getSOAPBody().getNamespacePrefixes();
        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }
    }

    /**
     * This API returns the namespace URI with the given namespace prefix
     *
     * @param prefix
     * @throws BCSOAPException
     */
    public String getBodyNamespaceURI(String prefix) throws BCSOAPException {
        try {
            return mMessage.getSOAPBody().getNamespaceURI(prefix);
        } catch (SOAPException e) {
            e.printStackTrace();
            throw new BCSOAPException(e);
        }
    }

    /**
     * Add an attachment to this message
     *
     * @param attachment - the Attachment to add
     */
    public void addAttachment(Attachment attachment) {
        // The content object and its content type are passed together to setContent, then the
        // content id is set. The new part is appended after any attachments already on the
        // message.
        AttachmentPart part = new AttachmentPartImpl();
        part.setContent(attachment.getContent(), attachment.getContentType());
        part.setContentId(attachment.getContentID());
        mMessage.addAttachmentPart(part);
    }

    /**
     * This API returns an enumeration of {@link Attachment} objects that
     * represents all the attachments for this instance.
     *
     * @return Enumeration - an enumeration of <code>Attachment</code> objects
     * @throws BCSOAPException
     */
    public Enumeration getAttachments() throws BCSOAPException {
        // Every part is copied eagerly into a new Attachment, in message order. The first part
        // whose content cannot be read aborts the whole call with BCSOAPException, so no partial
        // enumeration is returned.
        Iterator attachmentItr = mMessage.getAttachments();
        AttachmentPart part;
        Vector attachmentList = new Vector();
        while (attachmentItr.hasNext()) {
            part = (AttachmentPart) attachmentItr.next();
            Attachment attachment = new Attachment();
            try {
                attachment.setContent(part.getContent());
            } catch (SOAPException e) {
                e.printStackTrace();
                throw new BCSOAPException(e);
            }
            attachment.setContentID(part.getContentId());
            attachment.setContentType(part.getContentType());
            attachmentList.add(attachment);
        }
        return attachmentList.elements();
    }

    /**
     * This API returns an {@link Attachment} object corresponding to the id.
     *
     * @param id
     * @return an Attachment
     * @throws BCSOAPException
     */
    public Attachment getAttachment(String id) throws BCSOAPException {
        Iterator attachmentItr = mMessage.getAttachments();
        AttachmentPart part;
        while (attachmentItr.hasNext()) {
            part = (AttachmentPart) attachmentItr.next();
            try {
                // The id is compared with each part's Content-ID exactly and case-sensitively, and
                // the first match is returned. A null id, or an id with no match, scans all parts
                // and returns null.
                if (id != null && id.equals(part.getContentId())) {
                    Attachment attachment = new Attachment();
                    attachment.setContent(part.getContent());
                    attachment.setContentID(part.getContentId());
                    attachment.setContentType(part.getContentType());
                    return attachment;
                }
            } catch (SOAPException e) {
                e.printStackTrace();
                throw new BCSOAPException(e);
            }
        }
        return null;
    }

    /**
     * Writes this message to the given stream.
     *
     * @param os
     * @throws IOException
     */
    public void writeTo(OutputStream os)
            throws IOException {
        try {
            // saveChanges runs before writing so that the MIME headers and the serialized parts
            // reflect the edits made through this object.
            mMessage.saveChanges();
            mMessage.writeTo(os);
        } catch (SOAPException e) {
            e.printStackTrace();
            // The SOAPException is rethrown as an IOException with the same message, with the
            // SOAPException attached as its cause.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * This API will return {@link MimeHeaders} object
     *
     * @return the return value
     */
    public MimeHeaders getMimeHeaders() {
        return mMessage.getMimeHeaders();
    }

    public QName getSOAPBodyQName() {
        try {
            // Returns null, rather than throwing, when the body cannot be obtained.
            return mMessage.getSOAPBody().getElementQName();
        } catch (SOAPException e) {
            return null;
        }
    }

    public String getEnvelopeNamespaceURI() {
        try {
            // Returns null, rather than throwing, when the envelope cannot be obtained.
            return mMessage.getSOAPPart().getEnvelope().getNamespaceURI();
        } catch (SOAPException e) {
            return null;
        }
    }

    public SOAPFault setSOAPFault(String faultCode, String faultString,
                                  String faultActor, String detail)
            throws SOAPException {
        // The code is placed in the SOAP 1.2 envelope namespace under the prefix S12. For example,
        // faultCode "Sender" becomes S12:Sender.
        Name faultCodeName = mMessage.getSOAPPart().getEnvelope().createName(faultCode, "S12",
                SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE);

        SOAPFault ret = mMessage.getSOAPBody().addFault(faultCodeName, faultString);
        // A Detail is added only for non-null, non-empty text. The actor is set afterwards in
        // every case, even when it is null.
        if (detail != null && detail.length() > 0) {
            Detail dt = ret.addDetail();
            dt.setValue(detail);
        }
        ret.setFaultActor(faultActor);
        return ret;
    }

    public SOAPFault setSOAPFault(String code,
                                  String reason,
                                  String nodeUri,
                                  String roleUri,
                                  String detail) throws SOAPException {
        // A VersionMismatch code first adds an Upgrade header that lists the SOAP 1.2 envelope
        // namespace. The code must not be null, because equals is called on it.
        if (code.equals("VersionMismatch")) {
            SOAPHeader header = mMessage.getSOAPHeader();
            header.addUpgradeHeaderElement(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE);
        }
        // As in the four-string overload, the code is qualified with the S12 prefix and the SOAP
        // 1.2 envelope namespace, and the reason becomes the fault string.
        Name faultCodeName = mMessage.getSOAPPart().getEnvelope().createName(code, "S12",
                SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE);

        SOAPFault ret = mMessage.getSOAPBody().addFault(faultCodeName, reason);

        if (detail != null && detail.length() > 0) {
            Detail dt = ret.addDetail();
            dt.setValue(detail);
        }
        // Node and role are set only when they are non-null, so passing null leaves those fault
        // children absent.
        if (nodeUri != null)
            ret.setFaultNode(nodeUri);
        if (roleUri != null)
            ret.setFaultRole(roleUri);

        return ret;
    }

    public SOAPFault setSOAPFault(QName faultCodeQName, String faultString, String faultActor, String detail) throws SOAPException {
        // Adds an empty fault, then sets the code and string separately. Unlike the other
        // overloads, the actor is set only when detail is null or empty; with a non-empty detail,
        // the actor argument is ignored.
        SOAPFault ret = mMessage.getSOAPBody().addFault();
        ret.setFaultCode(faultCodeQName);
        ret.setFaultString(faultString);
        if (detail != null && detail.length() > 0) {
            Detail dt = ret.addDetail();
            dt.setValue(detail);
        } else {
            ret.setFaultActor(faultActor);
        }
        return ret;
    }

    public SOAPFault getSOAPFault() throws BCSOAPException {
        try {
            // SAAJ returns null here when the body contains no fault.
            return mMessage.getSOAPBody().getFault();
        } catch (SOAPException e) {
            throw new BCSOAPException(e);
        }
    }

    public void addEnvelopeNamespace(Map<String, String> ns) {
        // A null map is a no-op. Otherwise each entry is added through the two-string overload, in
        // the map's key-set iteration order.
        if (ns == null) {
            return;//do nothing
        }
        Iterator<String> iter = ns.keySet().iterator();
        String prefix;
        while (iter.hasNext()) {
            prefix = iter.next();
            String nsURI = ns.get(prefix);
            addEnvelopeNamespace(prefix, nsURI);
        }
    }

    public String getIdInSOAPBody() throws BCSOAPException {
        try {
            SOAPBody body = mMessage.getSOAPBody();
            // Scans the Body element's own attributes, not its children's. Returns the value of
            // the first attribute whose local name equals "Id" ignoring case and regardless of
            // prefix, so wsu:Id, ID and id all match. Returns null when none matches.
            Iterator attris = body.getAllAttributes();
            Name name;
            String locName;
            while (attris.hasNext()) {
                name = (Name) attris.next();
                locName = name.getLocalName();
                if (("Id".equalsIgnoreCase(locName)) || ("ID".equalsIgnoreCase(locName))) {
                    return body.getAttributeValue(name);
                }
            }
        } catch (SOAPException e) {
            throw new BCSOAPException(e);
        }
        return null;
    }
}
