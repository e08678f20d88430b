/*
 * Implements the abstract SOAP wrapper over a SAAJ SOAPMessage built from Axis 1 classes. Header,
 * body and fault-detail additions each come in String, InputStream, Document and Element forms
 * that chain downward. Strings are encoded as UTF-8, XMLUtils parses the bytes into a Document,
 * and its root element is taken; only the final form changes mMessage. Getters serialize the
 * header or body children into concatenated XML strings. Failures become BCSOAPException, either
 * wrapping the cause or built from a Utils error code. Several casts need Axis 1 implementations
 * (MessageElement, Axis SOAPFault), so the message must come from Axis 1.
 */
package com.tibco.ax.fw.soap.dom;

import com.tibco.ax.fw.runtime.bcws.impl.Utils;
import com.tibco.ax.fw.soap.Attachment;
import com.tibco.ax.fw.soap.BCSOAPException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.Detail;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.PrefixedQName;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 *
 * SOAP can be used to work with soap xml elements
 *
 */
public class SOAP extends com.tibco.ax.fw.soap.SOAP {

	/**
	 * Keeps the given message in the inherited mMessage field. Every method here reads or changes
	 * that message in place.
	 */
	public SOAP(SOAPMessage msg) {
		this.mMessage = msg;
	}

	@Override
	public void addEnvelopeAttribute(String namespaceURI, String localname,
			String prefix, String value) throws BCSOAPException {
		try {
			PrefixedQName qname = new PrefixedQName(namespaceURI, localname, prefix);
			// The attribute goes on the Envelope element itself. PrefixedQName carries the
			// requested prefix along with the namespace.
			mMessage.getSOAPPart().getEnvelope().addAttribute(qname, value);
		} catch (SOAPException ex) {
			throw new BCSOAPException(ex);
		}
	}

	@Override
	public void addHeaderElement(String headerElementXML)
			throws BCSOAPException {
		// The XML text is encoded as UTF-8 bytes before parsing.
		InputStream is = new ByteArrayInputStream(headerElementXML.getBytes(StandardCharsets.UTF_8));
		addHeaderElement(is);
	}

	@Override
	public void addHeaderElement(InputStream headerElemSource)
			throws BCSOAPException {
		// create SOAPHeaderElement
		try {
			// Each checked parse exception is printed and rethrown as BCSOAPException with the
			// original as its cause.
			Document doc = XMLUtils.newDocument(headerElemSource);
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

	@Override
	public void addHeaderElement(Document headerElementDoc)
			throws BCSOAPException {
		Element headerElement = headerElementDoc.getDocumentElement();
		addHeaderElement(headerElement);
	}

	@Override
	public void addHeaderElement(Element headerElement) throws BCSOAPException {
		try {
			SOAPHeader header = mMessage.getSOAPHeader();
			// The DOM element is wrapped in an Axis SOAPHeaderElement with its actor set to null
			// before it is appended. Repeated calls add sibling header entries in call order.
			SOAPHeaderElement soapHeaderElement = new org.apache.axis.message.SOAPHeaderElement(
					headerElement);
			soapHeaderElement
					.setActor(null);
			header.addChildElement(soapHeaderElement);
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}
	}

	/**
	 * Add the given attribute to SOAP Header.
	 *
	 * @throws BCSOAPException
	 *             if soap header cannot be retrieved from message.
	 */
	@Override
	public void addHeaderAttribute(String namespaceURI, String localname,
			String prefix, String value) throws BCSOAPException {
		try {
			SOAPHeader header = mMessage.getSOAPHeader();
			PrefixedQName qname = new PrefixedQName(namespaceURI, localname, prefix);
			// The attribute is set on the Header element, not on its children.
			header.addAttribute(qname, value);
		} catch (SOAPException ex) {
			throw new BCSOAPException(ex);
		}
	}

	/**
	 * @return Iterator of SOAPHeaderElement elements
	 * @throws BCSOAPException
	 */
	@Override
	public Iterator getHeaderElements() throws BCSOAPException {
		Iterator itr = null;
		try {
			// Returns the header's child iterator as provided by SAAJ; no copy is made.
			itr = mMessage.getSOAPHeader().getChildElements();
		} catch (SOAPException e) {
			throw new BCSOAPException(e);
		}
		return itr;
	}

	/**
	 * @return Header elements as XML String
	 * @throws BCSOAPException
	 */
	@Override
	public String getHeaderElementsAsXML() throws BCSOAPException {
		try {
			StringBuffer buffer = new StringBuffer();
			Iterator itr = getHeaderElements();
			// Each child is serialized and appended with no separator, so an empty header gives
			// "".
			while (itr.hasNext()) {
				Object nextNode = itr.next();
				buffer.append(XMLUtils
						.ElementToString((SOAPHeaderElement) nextNode));
			}

			return buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			String errorCode = Utils
					.getErrorCode("BCWS-193410");
			String[] params = { e.getMessage() };
			String errorMsg = Utils
					.getErrorDescription(
							"BCWS-193410",
							params);
			throw new com.tibco.ax.fw.soap.BCSOAPException(errorCode, errorMsg,
					null, errorMsg, null);
		}

	}

	@Override
	public void addBodyElement(String bodyElementXML) throws BCSOAPException {
		InputStream is = new ByteArrayInputStream(bodyElementXML.getBytes(StandardCharsets.UTF_8));
		addBodyElement(is);
	}

	@Override
	public void addBodyElement(InputStream bodyElemSource)
			throws BCSOAPException {

		try {
			Document doc = XMLUtils.newDocument(bodyElemSource);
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

	@Override
	public void addBodyElement(Document bodyElementDoc) throws BCSOAPException {
		Element bodyElement = bodyElementDoc.getDocumentElement();
		addBodyElement(bodyElement);
	}

	@Override
	public void addBodyElement(Element bodyElement) throws BCSOAPException {
		try {
			SOAPBody body = mMessage.getSOAPBody();
			// Wrapping the element in an Axis SOAPBodyElement makes its namespace declarations
			// available for inspection.
			SOAPBodyElement se = new SOAPBodyElement(bodyElement);
			// Collects the prefixes already in scope on the Body element.
			Iterator visiblePrefixes = body.getVisibleNamespacePrefixes();
			Vector vPrefixes = new Vector();
			while(visiblePrefixes.hasNext())
			{
				vPrefixes.add(visiblePrefixes.next());
			}
			Iterator prefixes = se.getNamespacePrefixes();
			boolean bReturnValue = false;
			// Any declaration on the new element whose prefix is already visible on the body is
			// removed, so it is not declared again. Only prefixes are compared, not URIs. For
			// example, if the body sees "soapenv", an xmlns:soapenv on the new element is dropped.
			while (prefixes.hasNext()) {
				String prefix = (String)prefixes.next();
				if(vPrefixes.contains(prefix))
					bReturnValue = se.removeNamespaceDeclaration(prefix);
			}
			// The pruned element is turned back into a Document and appended to the body.
			Document bodyDoc = se.getAsDocument();
			body.addDocument(bodyDoc);
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BCSOAPException(e);
		}

	}

	/**
	 * Add the given attribute to SOAP Body.
	 *
	 * @throws BCSOAPException
	 *             if soap body cannot be retrieved from message.
	 */
	@Override
	public void addBodyAttribute(String namespaceURI, String localname,
			String prefix, String value) throws BCSOAPException {
		try {
			SOAPBody body = mMessage.getSOAPBody();
			PrefixedQName qname = new PrefixedQName(namespaceURI, localname, prefix);
			// The attribute goes on the Body element itself.
			body.addAttribute(qname, value);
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

	/**
	 * Works like getHeaderElementsAsXML, but casts each child to a SAAJ SOAPBodyElement.
	 */
	@Override
	public String getBodyElementsAsXML() throws BCSOAPException {
		try {
			StringBuffer buffer = new StringBuffer();
			Iterator bodyItr = getBodyElements();
			while (bodyItr.hasNext()) {
				Object nextNode = bodyItr.next();
				buffer.append(XMLUtils
						.ElementToString((javax.xml.soap.SOAPBodyElement) nextNode));
			}
			return buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			String errorCode = Utils
					.getErrorCode("BCWS-193410");
			String[] params = { e.getMessage() };
			String errorMsg = Utils
					.getErrorDescription(
							"BCWS-193410",
							params);
			throw new com.tibco.ax.fw.soap.BCSOAPException(errorCode, errorMsg,
					null, errorMsg, null);
		}
	}

	@Override
	public void addSoapFault(String faultCode, String detailErrorMessage,
			String faultString) {
		try {
			// The detail text must be well-formed XML with a single root, because that root
			// becomes the fault detail. Each parse failure maps to BCWS-193420.
			Document detailErrorDoc = XMLUtils.newDocument(new ByteArrayInputStream(detailErrorMessage.getBytes(StandardCharsets.UTF_8)));
			addSoapFault(detailErrorDoc.getDocumentElement(), faultCode,
					faultString);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			String errorCode = Utils
					.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils
					.getErrorDescription(
							"BCWS-193420",
							params);
			throw new com.tibco.ax.fw.soap.BCSOAPException(errorCode, errorMsg,
					null, errorMsg, null);
		} catch (SAXException e) {
			e.printStackTrace();
			String errorCode = Utils
					.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils
					.getErrorDescription(
							"BCWS-193420",
							params);
			throw new com.tibco.ax.fw.soap.BCSOAPException(errorCode, errorMsg,
					null, errorMsg, null);
		} catch (IOException e) {
			e.printStackTrace();
			String errorCode = Utils
					.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils
					.getErrorDescription(
							"BCWS-193420",
							params);
			throw new com.tibco.ax.fw.soap.BCSOAPException(errorCode, errorMsg,
					null, errorMsg, null);
		}

	}

	@Override
	public void addSoapFault(org.w3c.dom.Element detailElement) {
		// Defaults the fault code to "Server" and the fault string to "Server Error".
		addSoapFault(detailElement, "Server", "Server Error");
	}

	@Override
	public void addSoapFault(org.w3c.dom.Element detailElement,
			String faultCode, String faultString) {
		try {
			SOAPEnvelope se = getSOAPEnvelope();
			// The fault code name is placed in the SOAP 1.1 envelope namespace with no prefix.
			Name faultCodeName = se.createName(faultCode, null,
					"http://schemas.xmlsoap.org/soap/envelope/");
			// Adds a new Fault to the body. The detail element is then wrapped in an Axis
			// MessageElement and placed under a fresh Detail.
			SOAPFault soapFault = se.getBody().addFault(faultCodeName,
					faultString);
			// The detail receives detailElement itself.
			org.apache.axis.message.MessageElement messageElemen = new org.apache.axis.message.MessageElement(
					detailElement);

			soapFault.addDetail().addChildElement(messageElemen);
		} catch (SOAPException e) {
			e.printStackTrace();
			String errorCode = Utils
					.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils
					.getErrorDescription(
							"BCWS-193420",
							params);
			throw new com.tibco.ax.fw.soap.BCSOAPException(errorCode, errorMsg,
					null, errorMsg, null);
		}
	}

	@Override
	public void addFaultDetailElement(String faultDetailXMLString)
			throws BCSOAPException {
		InputStream is = new ByteArrayInputStream(faultDetailXMLString
				.getBytes(StandardCharsets.UTF_8));
		addFaultDetailElement(is);
	}

	@Override
	public void addFaultDetailElement(InputStream faultDetailElemSource)
			throws BCSOAPException {
		try {
			Document doc = XMLUtils.newDocument(faultDetailElemSource);
			addFaultDetailElement(doc);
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

	@Override
	public void addFaultDetailElement(Document detailElementDoc)
			throws BCSOAPException {
		try {
			SOAPBody body = mMessage.getSOAPBody();
			// This only works when the body already holds a fault; otherwise the call does
			// nothing. An existing Detail is reused, or a new one is created.
			SOAPFault sf = body.getFault();
			if (sf != null) {
				Detail dt = sf.getDetail();
				if (dt == null)
					dt = sf.addDetail();
				SOAPElement soapDetailElement = new SOAPBodyElement(
						detailElementDoc.getDocumentElement());
				dt.addChildElement(soapDetailElement);
				// This path, unlike the other add methods, commits the change with saveChanges.
				mMessage.saveChanges();
			}
		} catch (SOAPException ex) {
			throw new BCSOAPException(ex);
		}
	}

	/**
	 * Get the fault details of the SOAP Body as XML, if the message has a fault.
	 *
	 * @return The fault details as XML, or null if there is no fault.
	 */
	@Override
	public String getFaultDetailAsString() {
		String faultDetail = null;
		try {
			// Returns null when there is no fault. When there is a fault with no details, it
			// returns "". The casts need Axis 1 fault classes to reach AxisFault.getFaultDetails.
			if (hasFault()) {
				org.apache.axis.message.SOAPFault sFault = (org.apache.axis.message.SOAPFault) getFault();
				AxisFault fault = sFault.getFault();

				Element[] eL = fault.getFaultDetails();
				StringBuffer buffer = new StringBuffer();
				if (eL != null && eL.length > 0) {
					for (int i = 0; i < eL.length; i++) {
						// The serialized detail elements are concatenated in array order.
						buffer.append(XMLUtils.ElementToString(eL[i]));
					}
				}
				faultDetail = buffer.toString();

			}
		} catch (Exception ex) {
			// Any failure, including a failed cast, is wrapped as BCSOAPException.
			throw new BCSOAPException(ex);
		}
		return faultDetail;

	}

	@Override
	public void addAttachment(Attachment attachment) {
		// Builds an Axis attachment part from the content, content type and content ID, then adds
		// it to the message.
		AttachmentPart attachmentPart = new org.apache.axis.attachments.AttachmentPart();

		attachmentPart.setContent(attachment.getContent(), attachment
				.getContentType());
		attachmentPart.setContentId(attachment.getContentID());

		mMessage.addAttachmentPart(attachmentPart);
	}

	/**
	 * Returns the SOAP envelope as an XML string.
	 */
	@Override
	public String toString() {
		try {
			// The envelope is cast to an Axis MessageElement so its getAsString can serialize it.
			// Any failure maps to BCWS-193420.
			return ((org.apache.axis.message.MessageElement) mMessage
					.getSOAPPart().getEnvelope()).getAsString();
		} catch (Exception e) {
			String errorCode = Utils
					.getErrorCode("BCWS-193420");
			String[] params = { e.getMessage() };
			String errorMsg = Utils
					.getErrorDescription(
							"BCWS-193420",
							params);
			throw new com.tibco.ax.fw.soap.BCSOAPException(errorCode, errorMsg,
					null, errorMsg, null);
		}
	}

}
