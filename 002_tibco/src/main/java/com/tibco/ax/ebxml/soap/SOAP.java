/*
 * Wraps one SAAJ message and offers calls to edit and read its envelope, header, body, attachments
 * and fault. Every method works on the same message held in mMessage, so a change made through one
 * call is seen by the next. XML passed as a string is parsed into a DOM document and handed to the
 * Document overload, which wraps the root element in an Axis element class. Most failures are
 * printed to standard error and rethrown as BCSOAPException, while getSOAPBodyQName and
 * getEnvelopeNamespaceURI() return null instead. writeTo saves pending changes before it
 * serializes the message.
 */
package com.tibco.ax.ebxml.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.Detail;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.message.PrefixedQName;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * B2B-specific SOAP messaging
 * 
 */
public class SOAP {
	/**
	 * The wrapped message. Every method reads or changes it in place, and the constructor stores
	 * the reference it is given without copying.
	 */
	protected SOAPMessage mMessage;
	protected Vector mTags;

	public SOAP(SOAPMessage message) {
		mMessage = message;
	}
	
	/**
	 * Adds the attribute to the envelope element of the message's SOAP part. A SAAJ failure is
	 * printed and then rethrown wrapped.
	 */
	public void addEnvelopeAttribute(QName qname, String value) throws BCSOAPException {

		try {
			mMessage.getSOAPPart().getEnvelope().addAttribute(qname, value);
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	/**
	 * Works like the QName overload, but the name is built as an Axis PrefixedQName from the given
	 * strings.
	 */
	public void addEnvelopeAttribute(String name, String localName, String value) throws BCSOAPException {

		try {
			PrefixedQName qname = new PrefixedQName(name, localName, value);
			mMessage.getSOAPPart().getEnvelope().addAttribute(qname, value);

		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	public Iterator getEnvelopeAttributes() throws BCSOAPException {
		try {
			return mMessage.getSOAPPart().getEnvelope().getAllAttributes();
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	public void addEnvelopeNamespace(String prefix, String namespace) throws BCSOAPException {
		try {
			mMessage.getSOAPPart().getEnvelope().addNamespaceDeclaration(prefix, namespace);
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

	public String getEnvelopeNamespaceURI(String prefix) throws BCSOAPException {
		try {
			return mMessage.getSOAPPart().getEnvelope().getNamespaceURI(prefix);
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	/**
	 * SAAJ's SOAPPart implements Document, so this returns the message's own part rather than a
	 * copy, and DOM edits made through it change the message.
	 */
	public Document getEnvelope() {
		return mMessage.getSOAPPart();

	}

	/**
	 * Encodes the string with the platform default charset and parses it as a standalone XML
	 * document. Its root element is then added through addHeaderElement(Document). Any parse,
	 * configuration or I/O failure becomes a BCSOAPException.
	 */
	public void addHeaderElement(String xml) throws BCSOAPException {
		InputStream is = new ByteArrayInputStream(xml.getBytes());
		try {
			Document doc = XMLUtils.newDocument(is);
			addHeaderElement(doc);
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
	 * Puts the attribute on the Body element itself, not on its children. The cast requires the
	 * body to be Axis's own SOAPBody class; any other class causes a ClassCastException.
	 */
	public void addBodyAttributes(String namespaceURI, String localName, String prefix, String value)
		throws BCSOAPException {
		try {
			SOAPBody sb = mMessage.getSOAPBody();
			((org.apache.axis.message.SOAPBody) sb).addAttribute(prefix, namespaceURI, localName, value);
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	/**
	 * Header counterpart of addBodyAttributes, with the same requirement that the header is Axis's
	 * own class.
	 */
	public void addHeaderAttributes(String namespaceURI, String localName, String prefix, String value)
		throws BCSOAPException {
		try {
			SOAPHeader sh = mMessage.getSOAPHeader();
			((org.apache.axis.message.SOAPHeader) sh).addAttribute(prefix, namespaceURI, localName, value);
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	/**
	 * Wraps the document's root element in an Axis header element, sets its actor to null, and
	 * appends it as the last child of the header.
	 */
	public void addHeaderElement(Document doc) throws BCSOAPException {
		try {
			// Get the header for the SOAPMessage object.
			SOAPHeader sh = mMessage.getSOAPHeader();

			SOAPHeaderElement she =
				new org.apache.axis.message.SOAPHeaderElement(doc.getDocumentElement());
			she.setActor(null);
			sh.addChildElement(she);
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	/**
	 * Unlike most methods here, a failure is rethrown without printing the trace.
	 */
	public Iterator getHeaderElements() throws BCSOAPException {
		try {
			return mMessage.getSOAPHeader().getChildElements();
		} catch (SOAPException e) {
			throw new BCSOAPException(e);
		}
	}

	/**
	 * Serializes each header child in order and joins the strings with no separator, so an empty
	 * header gives an empty string. Each child is cast to a DOM Element.
	 */
	public String getHeaderElementsAsXML() throws BCSOAPException {
		StringBuffer retBuf = new StringBuffer();
		try {
			Iterator bodyItr = mMessage.getSOAPHeader().getChildElements();
			while (bodyItr.hasNext()) {
				Element bodyElement = (Element) bodyItr.next();
				retBuf.append(XMLUtils.ElementToString(bodyElement));
			}
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
		return retBuf.toString();
	}

	/**
	 * Body counterpart of the string header method: the string is parsed, then passed to
	 * addBodyElement(Document).
	 */
	public void addBodyElement(String xml) throws BCSOAPException {
		InputStream is = new ByteArrayInputStream(xml.getBytes());
		try {
			Document doc = XMLUtils.newDocument(is);
			addBodyElement(doc);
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
	 * Adds the root of doc as a new body entry. First, any namespace declaration on it whose
	 * prefix the body already sees is removed, so the element does not declare it again. For
	 * example, if the body sees soapenv and the element declares soapenv and ns1, only ns1
	 * remains. The element is then turned back into a Document and added with addDocument. Every
	 * exception, not only SOAPException, is wrapped.
	 */
	public void addBodyElement(Document doc) throws BCSOAPException {

		try {
			// Get the body for the SOAPMessage object.
			SOAPBody sb = mMessage.getSOAPBody();

			SOAPBodyElement se = new SOAPBodyElement(doc.getDocumentElement());

			// Drop namespace declarations already visible from the body
			Iterator iter = sb.getVisibleNamespacePrefixes();
			// The visible prefixes are copied into a list first, because the membership test below
			// is repeated for each prefix the new element declares.
			Vector prefixes = new Vector();
			while (iter.hasNext()) {
				prefixes.add(iter.next());
			}

			Iterator iter2 = se.getNamespacePrefixes();
			boolean removed = false;
			while (iter2.hasNext()) {
				String prefix = (String) iter2.next();
				if (prefixes.contains(prefix)) {
					removed = se.removeNamespaceDeclaration(prefix);
				}
			}

			Document doc2 = se.getAsDocument();

			sb.addDocument(doc2);

		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	public Iterator getBodyElements() throws BCSOAPException {
		try {
			return mMessage.getSOAPBody().getChildElements();
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	/**
	 * Same as getHeaderElementsAsXML but for the body. Only the body lookup is inside the try, so
	 * a runtime failure while serializing reaches the caller unwrapped.
	 */
	public String getBodyElementsAsXML() throws BCSOAPException {
		StringBuffer retBuf = new StringBuffer();
		Iterator bodyItr = null;
		try {
			bodyItr = mMessage.getSOAPBody().getChildElements();
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
		while (bodyItr.hasNext()) {
			Element bodyElement = (Element) bodyItr.next();
			retBuf.append(XMLUtils.ElementToString(bodyElement));
		}
		return retBuf.toString();
	}

	public void addBodyNamespace(String prefix, String namespace) throws BCSOAPException {
		try {
			mMessage.getSOAPBody().addNamespaceDeclaration(prefix, namespace);
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	public Iterator getBodyNamespacePrefixes() throws BCSOAPException {
		try {
			return mMessage.getSOAPBody().getNamespacePrefixes();
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	public String getBodyNamespaceURI(String prefix) throws BCSOAPException {
		try {
			return mMessage.getSOAPBody().getNamespaceURI(prefix);
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	/**
	 * Copies content, content type and Content-ID from the Attachment into a new Axis attachment
	 * part and appends it to the message.
	 */
	public void addAttachment(Attachment attachment) {
		AttachmentPart attachmentPart = new org.apache.axis.attachments.AttachmentPart();
		attachmentPart.setContent(attachment.getContent(), attachment.getContentType());
		attachmentPart.setContentId(attachment.getContentID());
		mMessage.addAttachmentPart(attachmentPart);
	}

	/**
	 * Builds a new Attachment for each part, in message order, and returns an enumeration over a
	 * new Vector. If reading any part's content fails, the whole call throws and no list is
	 * returned.
	 */
	public Enumeration getAttachments() throws BCSOAPException {

		Iterator attachmentItr = mMessage.getAttachments();

		Vector attachmentList = new Vector();

		while (attachmentItr.hasNext()) {
			AttachmentPart attachmentPart = (AttachmentPart) attachmentItr.next();
			Attachment attachment = new Attachment();

			try {
				attachment.setContent(attachmentPart.getContent());
			} catch (SOAPException e) {
				e.printStackTrace();
				throw new BCSOAPException(e);
			}
			attachment.setContentID(attachmentPart.getContentId());
			attachment.setContentType(attachmentPart.getContentType());
			attachmentList.add(attachment);
		}

		return attachmentList.elements();
	}

	/**
	 * Get attachment, given a Content-ID
	 * @param cid Content-ID to search for
	 * @return corresponding Attachment, null not found
	 */
	public Attachment getAttachment(String cid) throws BCSOAPException {

		// Returns the first part whose Content-ID equals cid. Parts without a Content-ID are
		// skipped, and a null cid never matches, so it yields null. For example, with parts whose
		// ids are a and b, cid b returns the second part and cid c returns null.
		Iterator attachmentItr = mMessage.getAttachments();

		while (attachmentItr.hasNext()) {
			AttachmentPart attachmentPart = (AttachmentPart) attachmentItr.next();
			try {
				if (attachmentPart.getContentId() != null && attachmentPart.getContentId().equals(cid)) {
					Attachment attachment = new Attachment();
					attachment.setContent(attachmentPart.getContent());
					attachment.setContentID(attachmentPart.getContentId());
					attachment.setContentType(attachmentPart.getContentType());
					return attachment;
				}
			} catch (SOAPException e) {
				//@@TODO Log it
				e.printStackTrace();
				throw new BCSOAPException(e);
			}
		}
		return null;
	}

	//@@TODO need to recheck for errors
	public void writeTo(OutputStream fos) throws IOException {
		// saveChanges runs before writing so pending edits, including the MIME headers, are
		// brought up to date. A SOAPException is turned into an IOException that carries it as the
		// cause, so callers handle one exception type.
		try {
			mMessage.saveChanges();
			mMessage.writeTo(fos);
		} catch (SOAPException e) {
			e.printStackTrace();
			throw (IOException) new IOException(e.getMessage()).initCause(e);
		}
	}

	// runtime support methods
	public MimeHeaders getMimeHeaders() {
		return mMessage.getMimeHeaders();
	}

	/**
	 * Returns null rather than throwing when the body cannot be read.
	 */
	public QName getSOAPBodyQName() {
		try {
			return mMessage.getSOAPBody().getElementQName();
		} catch (SOAPException e) {
			return null;
		}
	}

	/**
	 * Returns the namespace of the envelope element itself, unlike the prefix overload. Like
	 * getSOAPBodyQName, it returns null on failure.
	 */
	public String getEnvelopeNamespaceURI() {
		try {
			return mMessage.getSOAPPart().getEnvelope().getNamespaceURI();
		} catch (SOAPException e) {
			return null;
		}
	}

	/**
	 * Adds a fault to the body and sets its code and string. Non-empty detail text goes into a new
	 * Detail, and the actor is then left unset; with null or empty detail, the actor is set
	 * instead. SAAJ exceptions pass through unwrapped here.
	 */
	public SOAPFault setSOAPFault(String faultCode, String faultString, String faultActor, String faultDetail) throws SOAPException {
		SOAPFault ret = mMessage.getSOAPBody().addFault();
		ret.setFaultCode(faultCode);
		ret.setFaultString(faultString);
		if(faultDetail!=null && faultDetail.length()>0) {
			Detail detail = ret.addDetail();
			detail.setValue(faultDetail);
		} else {
			ret.setFaultActor(faultActor);
		}
		return ret;
	}

    /**
     * Returns the body's fault, or null when the body holds none, per SAAJ.
     */
    public SOAPFault getSOAPFault() throws BCSOAPException {
        try {
            return mMessage.getSOAPBody().getFault();
        } catch (SOAPException e) {
            throw new BCSOAPException(e);
        }
    }
}
