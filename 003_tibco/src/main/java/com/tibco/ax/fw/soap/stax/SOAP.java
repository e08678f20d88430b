package com.tibco.ax.fw.soap.stax;

import com.tibco.ax.fw.runtime.bcws.impl.Utils;
import com.tibco.ax.fw.soap.Attachment;
import com.tibco.ax.fw.soap.BCSOAPException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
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
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP message of the StAX parser type (Axis2 SAAJ). Elements are handled through the plain
 * SAAJ and DOM interfaces, so no Axis 1 classes are involved.
 */
public class SOAP extends com.tibco.ax.fw.soap.SOAP {

	private static final String SOAP11_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	public SOAP(SOAPMessage msg) {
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
		addHeaderElement(new ByteArrayInputStream(headerElementXML.getBytes()));
	}

	@Override
	public void addHeaderElement(InputStream headerElemSource) throws BCSOAPException {
		addHeaderElement(parse(headerElemSource));
	}

	@Override
	public void addHeaderElement(Document headerElementDoc) throws BCSOAPException {
		addHeaderElement(headerElementDoc.getDocumentElement());
	}

	@Override
	public void addHeaderElement(Element headerElement) throws BCSOAPException {
		try {
			mMessage.getSOAPHeader().appendChild(mMessage.getSOAPPart().importNode(headerElement, true));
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
			return mMessage.getSOAPHeader().getChildElements();
		} catch (SOAPException e) {
			throw new BCSOAPException(e);
		}
	}

	@Override
	public String getHeaderElementsAsXML() throws BCSOAPException {
		return elementsAsXML(getHeaderElements(), "BCWS-193410");
	}

	@Override
	public void addBodyElement(String bodyElementXML) throws BCSOAPException {
		addBodyElement(new ByteArrayInputStream(bodyElementXML.getBytes()));
	}

	@Override
	public void addBodyElement(InputStream bodyElemSource) throws BCSOAPException {
		addBodyElement(parse(bodyElemSource));
	}

	@Override
	public void addBodyElement(Document bodyElementDoc) throws BCSOAPException {
		try {
			mMessage.getSOAPBody().addDocument(bodyElementDoc);
		} catch (SOAPException e) {
			throw new BCSOAPException(e);
		}
	}

	@Override
	public void addBodyElement(Element bodyElement) throws BCSOAPException {
		try {
			mMessage.getSOAPBody().appendChild(mMessage.getSOAPPart().importNode(bodyElement, true));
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
			detailErrorDoc = parse(new ByteArrayInputStream(detailErrorMessage.getBytes()));
		} catch (BCSOAPException e) {
			throw error("BCWS-193420", e);
		}
		addSoapFault(detailErrorDoc.getDocumentElement(), faultCode, faultString);
	}

	@Override
	public void addSoapFault(Element detailElement) {
		addSoapFault(detailElement, "Server", "Server Error");
	}

	@Override
	public void addSoapFault(Element detailElement, String faultCode, String faultString) {
		try {
			SOAPEnvelope se = getSOAPEnvelope();
			SOAPFault soapFault = se.getBody().addFault(new QName(SOAP11_ENV_NS, faultCode), faultString);
			Element root = detailElement.getOwnerDocument().getDocumentElement();
			soapFault.addDetail().appendChild(mMessage.getSOAPPart().importNode(root, true));
		} catch (SOAPException e) {
			throw error("BCWS-193420", e);
		}
	}

	@Override
	public void addFaultDetailElement(String faultDetailXMLString) throws BCSOAPException {
		addFaultDetailElement(new ByteArrayInputStream(faultDetailXMLString.getBytes()));
	}

	@Override
	public void addFaultDetailElement(InputStream faultDetailElemSource) throws BCSOAPException {
		addFaultDetailElement(parse(faultDetailElemSource));
	}

	@Override
	public void addFaultDetailElement(Document detailElementDoc) throws BCSOAPException {
		try {
			SOAPFault sf = mMessage.getSOAPBody().getFault();
			if (sf != null) {
				Detail dt = sf.getDetail();
				if (dt == null)
					dt = sf.addDetail();
				dt.appendChild(mMessage.getSOAPPart().importNode(detailElementDoc.getDocumentElement(), true));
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
			return (dt == null) ? "" : elementsAsXML(dt.getDetailEntries(), "BCWS-193410");
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public void addAttachment(Attachment attachment) {
		AttachmentPart attachmentPart = mMessage.createAttachmentPart(attachment.getContent(),
				attachment.getContentType());
		attachmentPart.setContentId(attachment.getContentID());
		mMessage.addAttachmentPart(attachmentPart);
	}

	/**
	 * Returns the SOAP envelope as an XML string.
	 */
	@Override
	public String toString() {
		try {
			return serialize(mMessage.getSOAPPart().getEnvelope());
		} catch (Exception e) {
			throw error("BCWS-193420", e);
		}
	}

	private String elementsAsXML(Iterator itr, String errorId) throws BCSOAPException {
		try {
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

	private static String serialize(Node node) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(sw));
		return sw.toString();
	}

	private static Document parse(InputStream is) throws BCSOAPException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			return dbf.newDocumentBuilder().parse(is);
		} catch (Exception e) {
			throw new BCSOAPException(e);
		}
	}

	private static BCSOAPException error(String errorId, Exception e) {
		String[] params = { e.getMessage() };
		String errorMsg = Utils.getErrorDescription(errorId, params);
		return new BCSOAPException(Utils.getErrorCode(errorId), errorMsg, null, errorMsg, null);
	}
}
