/*
 * Wraps a SAAJ SOAPMessage so callers can add and read header, body and fault content given as XML
 * strings, streams, DOM documents or elements. Each add path narrows step by step to the Element
 * overload: a string becomes UTF-8 bytes, a stream is parsed into a namespace-aware DOM document,
 * and a document yields its root. The element is then rebuilt inside the message by copy. Reads go
 * the other way: elementsAsXML serializes the child elements of the header, body or fault detail
 * one after another. SAAJ and parse failures become BCSOAPException, some of them carrying an
 * error id resolved through Utils.
 */
package com.tibco.ax.fw.soap.stax;

import com.tibco.ax.fw.runtime.bcws.impl.Utils;
import com.tibco.ax.fw.soap.Attachment;
import com.tibco.ax.fw.soap.BCSOAPException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * SOAP message of the StAX parser type (Axis2 SAAJ). Elements are handled through the plain
 * SAAJ and DOM interfaces, so no Axis 1 classes are involved.
 */
public class SOAP extends com.tibco.ax.fw.soap.SOAP {

	private static final String SOAP11_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	public SOAP(SOAPMessage msg) {
		// Stored in the inherited mMessage field, which every method below reads and changes.
		this.mMessage = msg;
	}

	@Override
	public void addEnvelopeAttribute(String namespaceURI, String localname,
			String prefix, String value) throws BCSOAPException {
		try {
			mMessage.getSOAPPart().getEnvelope().addAttribute(new QName(namespaceURI, localname, prefix), value);
		} catch (SOAPException ex) {
			throw new BCSOAPException(ex);
		}
	}

	@Override
	public void addHeaderElement(String headerElementXML) throws BCSOAPException {
		// The string must hold exactly one root element, because it is parsed as a whole document.
		addHeaderElement(new ByteArrayInputStream(headerElementXML.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void addHeaderElement(InputStream headerElemSource) throws BCSOAPException {
		// A parse failure arrives here as a BCSOAPException with no error id.
		addHeaderElement(parse(headerElemSource));
	}

	@Override
	public void addHeaderElement(Document headerElementDoc) throws BCSOAPException {
		addHeaderElement(headerElementDoc.getDocumentElement());
	}

	@Override
	public void addHeaderElement(Element headerElement) throws BCSOAPException {
		try {
			// The new header element takes the source's namespace, local name and prefix, and copy
			// then fills in its content.
			copy(headerElement, mMessage.getSOAPHeader().addHeaderElement(qname(headerElement)));
		} catch (SOAPException e) {
			throw new BCSOAPException(e);
		}
	}

	@Override
	public void addHeaderAttribute(String namespaceURI, String localname,
			String prefix, String value) throws BCSOAPException {
		try {
			mMessage.getSOAPHeader().addAttribute(new QName(namespaceURI, localname, prefix), value);
		} catch (SOAPException ex) {
			throw new BCSOAPException(ex);
		}
	}

	@Override
	public Iterator getHeaderElements() throws BCSOAPException {
		try {
			// The SAAJ iterator can return text nodes as well as elements, so elementsAsXML keeps
			// only the SOAPElement items.
			return mMessage.getSOAPHeader().getChildElements();
		} catch (SOAPException e) {
			throw new BCSOAPException(e);
		}
	}

	@Override
	public String getHeaderElementsAsXML() throws BCSOAPException {
		// Header and body serialization report failures under the same error id, BCWS-193410.
		return elementsAsXML(getHeaderElements(), "BCWS-193410");
	}

	@Override
	public void addBodyElement(String bodyElementXML) throws BCSOAPException {
		addBodyElement(new ByteArrayInputStream(bodyElementXML.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void addBodyElement(InputStream bodyElemSource) throws BCSOAPException {
		addBodyElement(parse(bodyElemSource));
	}

	@Override
	public void addBodyElement(Document bodyElementDoc) throws BCSOAPException {
		addBodyElement(bodyElementDoc.getDocumentElement());
	}

	@Override
	public void addBodyElement(Element bodyElement) throws BCSOAPException {
		try {
			copy(bodyElement, mMessage.getSOAPBody().addBodyElement(qname(bodyElement)));
		} catch (SOAPException e) {
			throw new BCSOAPException(e);
		}
	}

	@Override
	public void addBodyAttribute(String namespaceURI, String localname,
			String prefix, String value) throws BCSOAPException {
		try {
			mMessage.getSOAPBody().addAttribute(new QName(namespaceURI, localname, prefix), value);
		} catch (SOAPException ex) {
			throw new BCSOAPException(ex);
		}
	}

	@Override
	public Iterator getBodyElements() throws BCSOAPException {
		try {
			return mMessage.getSOAPBody().getChildElements();
		} catch (SOAPException e) {
			throw new BCSOAPException(e);
		}
	}

	@Override
	public String getBodyElementsAsXML() throws BCSOAPException {
		return elementsAsXML(getBodyElements(), "BCWS-193410");
	}

	@Override
	public void addSoapFault(String faultCode, String detailErrorMessage, String faultString) {
		Document detailErrorDoc;
		try {
			// BCSOAPException is thrown here without a throws clause, so it is unchecked, and bad
			// detail XML surfaces under BCWS-193420.
			detailErrorDoc = parse(new ByteArrayInputStream(detailErrorMessage.getBytes(StandardCharsets.UTF_8)));
		} catch (BCSOAPException e) {
			throw error("BCWS-193420", e);
		}
		addSoapFault(detailErrorDoc.getDocumentElement(), faultCode, faultString);
	}

	@Override
	public void addSoapFault(Element detailElement) {
		// The defaults are the code "Server" in the SOAP 1.1 namespace and the fault string
		// "Server Error".
		addSoapFault(detailElement, "Server", "Server Error");
	}

	@Override
	public void addSoapFault(Element detailElement, String faultCode, String faultString) {
		try {
			SOAPEnvelope se = getSOAPEnvelope();
			SOAPFault soapFault = se.getBody().addFault(new QName(SOAP11_ENV_NS, faultCode), faultString);
			// The whole detail element becomes one detail entry of a newly added Detail.
			copy(detailElement, soapFault.addDetail().addDetailEntry(qname(detailElement)));
		} catch (SOAPException e) {
			throw error("BCWS-193420", e);
		}
	}

	@Override
	public void addFaultDetailElement(String faultDetailXMLString) throws BCSOAPException {
		addFaultDetailElement(new ByteArrayInputStream(faultDetailXMLString.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void addFaultDetailElement(InputStream faultDetailElemSource) throws BCSOAPException {
		addFaultDetailElement(parse(faultDetailElemSource));
	}

	@Override
	public void addFaultDetailElement(Document detailElementDoc) throws BCSOAPException {
		try {
			// Does nothing unless the body already holds a fault, so addSoapFault has to come
			// first.
			SOAPFault sf = mMessage.getSOAPBody().getFault();
			if (sf != null) {
				Detail dt = sf.getDetail();
				// An existing Detail is reused, so repeated calls place their entries side by
				// side.
				if (dt == null)
					dt = sf.addDetail();
				Element root = detailElementDoc.getDocumentElement();
				copy(root, dt.addDetailEntry(qname(root)));
				// Only this add method calls saveChanges, which makes SAAJ update the message from
				// its changed parts.
				mMessage.saveChanges();
			}
		} catch (SOAPException ex) {
			throw new BCSOAPException(ex);
		}
	}

	/**
	 * @return the fault details as XML, or null if there is no fault
	 */
	@Override
	public String getFaultDetailAsString() {
		try {
			SOAPFault sf = mMessage.getSOAPBody().getFault();
			if (sf == null) {
				return null;
			}
			Detail dt = sf.getDetail();
			// A fault without a Detail gives "", while no fault, or any exception, gives null, so
			// the caller cannot tell a failure from a missing fault.
			return (dt == null) ? "" : elementsAsXML(dt.getDetailEntries(), "BCWS-193410");
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public void addAttachment(Attachment attachment) {
		AttachmentPart attachmentPart = mMessage.createAttachmentPart(attachment.getContent(),
				attachment.getContentType());
		// The content id is set before the part is added, so the part joins the message already
		// carrying its id.
		attachmentPart.setContentId(attachment.getContentID());
		mMessage.addAttachmentPart(attachmentPart);
	}

	/**
	 * Returns the SOAP envelope as an XML string.
	 */
	@Override
	public String toString() {
		try {
			// Only the envelope is serialized, so attachments are not part of the string.
			return serialize(mMessage.getSOAPPart().getEnvelope());
		} catch (Exception e) {
			throw error("BCWS-193420", e);
		}
	}

	private static QName qname(Element e) {
		// A node built without namespace awareness has a null local name, so the node name is used
		// instead. A null namespace or prefix becomes "" because QName rejects a null prefix. For
		// example, <a:b xmlns:a="urn:x"/> gives QName("urn:x", "b", "a").
		String local = (e.getLocalName() == null) ? e.getNodeName() : e.getLocalName();
		return new QName(e.getNamespaceURI() == null ? "" : e.getNamespaceURI(), local,
				e.getPrefix() == null ? "" : e.getPrefix());
	}

	/**
	 * Copies the attributes, namespace declarations, text and child elements of a DOM element into
	 * a SAAJ element of this message.
	 */
	private static void copy(Element from, SOAPElement to) throws SOAPException {
		NamedNodeMap attrs = from.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			// Namespace declarations appear as attributes in the xmlns namespace. xmlns="urn:x" is
			// named "xmlns" and declares the default prefix "", while xmlns:p="urn:y" declares
			// prefix "p".
			if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
				to.addNamespaceDeclaration("xmlns".equals(a.getName()) ? "" : a.getLocalName(), a.getValue());
			} else {
				to.addAttribute(qname(a), a.getValue());
			}
		}
		// Only element, text and CDATA children are copied, and CDATA becomes plain text.
		// Comments, processing instructions and other node types are dropped.
		for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				copy((Element) n, to.addChildElement(qname((Element) n)));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				to.addTextNode(n.getNodeValue());
			}
		}
	}

	private static QName qname(Attr a) {
		// Attributes get the same fallback as elements: the plain name when no local name exists,
		// and "" for a null namespace or prefix.
		String local = (a.getLocalName() == null) ? a.getName() : a.getLocalName();
		return new QName(a.getNamespaceURI() == null ? "" : a.getNamespaceURI(), local,
				a.getPrefix() == null ? "" : a.getPrefix());
	}

	private String elementsAsXML(Iterator itr, String errorId) throws BCSOAPException {
		try {
			// The elements are joined with no wrapper or separator, so two header elements give
			// "<a/><b/>", and an empty iterator gives "".
			StringBuffer buffer = new StringBuffer();
			while (itr.hasNext()) {
				Object nextNode = itr.next();
				if (nextNode instanceof SOAPElement) {
					buffer.append(serialize((Node) nextNode));
				}
			}
			return buffer.toString();
		} catch (Exception e) {
			throw error(errorId, e);
		}
	}

	/**
	 * Axis2 SAAJ nodes are Axiom nodes, which write themselves out as XML.
	 */
	private static String serialize(Node node) {
		return node.toString();
	}

	private static Document parse(InputStream is) throws BCSOAPException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is what gives qname and copy real local names and namespaces.
			// Without it, every local name would be null and qname would fall back to names such
			// as "p:x".
			dbf.setNamespaceAware(true);
			return dbf.newDocumentBuilder().parse(is);
		} catch (Exception e) {
			throw new BCSOAPException(e);
		}
	}

	private static BCSOAPException error(String errorId, Exception e) {
		String[] params = { e.getMessage() };
		// The description for errorId is filled with the cause's message as its only parameter,
		// and the error code comes from the same id.
		String errorMsg = Utils.getErrorDescription(errorId, params);
		return new BCSOAPException(Utils.getErrorCode(errorId), errorMsg, null, errorMsg, null);
	}
}
