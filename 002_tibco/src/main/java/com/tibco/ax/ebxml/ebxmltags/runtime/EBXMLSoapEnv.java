package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.EBXMLParseException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLTag;
import com.tibco.ax.ebxml.ebxmltags.EBXMLTagDefs;
import com.tibco.ax.ebxml.runtime.RuntimeError;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.soap.BCSOAPException;
import com.tibco.ax.ebxml.soap.SOAP;
import com.tibco.ax.ebxml.soap.SOAPFactory;
import com.tibco.ax.fw.util.B2BException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses inbound SOAP 1.1 ebXML 2.0 envelopes into EBXMLMSMessage objects, and builds outbound
 * envelopes and SOAP fault byte arrays.
 */
public class EBXMLSoapEnv {

	private static final String SOAP11_ENV_URI = "http://schemas.xmlsoap.org/soap/envelope/";

	private EBXMLSoapEnv() {
	}

	/**
	 * Returns either an EBXMLMSMessage or, when the envelope carries a fault, that SOAP fault
	 * object, so callers must check the type. The ebXML header elements and the XML Signature of
	 * the header, and the Manifest of the body, are bound; other elements are left out.
	 */
	public static Object parseMessage(InputStream instream) throws B2BException, BCSOAPException,
			EBXMLParseException {
		MimeHeaders mhs = new MimeHeaders();
		mhs.addHeader("content-type", "text/xml");
		SOAP inSOAP = SOAPFactory.parseSOAP(mhs, instream);

		if (inSOAP.getSOAPFault() != null) {
			return inSOAP.getSOAPFault();
		}
		EBXMLMSMessageImpl message = new EBXMLMSMessageImpl();
		unMarshalChildren(message, inSOAP.getHeaderElements());
		unMarshalChildren(message, inSOAP.getBodyElements());
		// A header without a MessageHeader is no ebXML message.
		if (message.getMessageHeader() == null) {
			throw new EBXMLParseException("The SOAP header has no ebXML MessageHeader");
		}
		return message;
	}

	private static void unMarshalChildren(EBXMLMSMessageImpl message, Iterator children)
			throws EBXMLParseException {
		while (children.hasNext()) {
			Object child = children.next();
			if (!(child instanceof Element)) {
				continue;
			}
			Element element = (Element) child;
			String ns = element.getNamespaceURI();
			if (EBXMLTagDefs.NAMESPACE_EBXML_URI.equals(ns)
					|| (EBXMLTagDefs.NAMESPACE_DSIG_URI.equals(ns) && "Signature".equals(element.getLocalName()))) {
				message.unMarshal(new ByteArrayInputStream(toBytes(element)));
			}
		}
	}

	private static byte[] toBytes(Node node) throws EBXMLParseException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			t.transform(new DOMSource(node), new StreamResult(baos));
			return baos.toByteArray();
		} catch (TransformerException e) {
			throw new EBXMLParseException(e);
		}
	}

	/**
	 * Writes the message as a SOAP 1.1 envelope: its header elements in the SOAP header, and the
	 * body element, the Manifest, in the SOAP body.
	 */
	public static void buildMessage(OutputStream ostream, EBXMLMSMessage message) throws B2BException,
			EBXMLBuildException, BCSOAPException, IOException {
		SOAP soap = SOAPFactory.createSOAP();
		soap.addEnvelopeNamespace(EBXMLTagDefs.NAMESPACE_EBXML_ID, EBXMLTagDefs.NAMESPACE_EBXML_URI);

		EBXMLTag[] tags = message.getHeaderElements();
		for (int i = 0; i < tags.length; i++) {
			if (tags[i] == null) {
				continue;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			message.marshal(baos, tags[i]);
			soap.addHeaderElement(new String(baos.toByteArray(), "UTF-8"));
		}
		if (message.getBodyElement() != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			message.marshal(baos, message.getBodyElement());
			soap.addBodyElement(new String(baos.toByteArray(), "UTF-8"));
		}
		soap.writeTo(ostream);
	}

	/**
	 * A SOAP-ENV:Server fault with the given text.
	 */
	public static byte[] createSoapServerFaultAsByteArray(String faultString) throws B2BException,
			SOAPException, IOException {
		return createSoapFaultAsByteArray("SOAP-ENV:Server", faultString, null, null);
	}

	/**
	 * The fault of the first runtime error of the context, which must be a SOAPError.
	 */
	public static byte[] createSoapFaultAsByteArray(EBXMLIBMsgContext messageContext) throws B2BException,
			SOAPException, IOException {
		if (messageContext.getRuntimeError() != null && messageContext.getRuntimeError().size() > 0) {
			RuntimeError error = messageContext.getRuntimeError().get(0);
			if (error instanceof SOAPError) {
				SOAPError soapError = (SOAPError) error;
				return createSoapFaultAsByteArray(soapError.getFaultcode(), soapError.getFaultstring(),
						soapError.getActor(), soapError.getDetails());
			}
		}
		throw new InternalErrorException("No SOAP error to answer with a SOAP fault");
	}

	private static byte[] createSoapFaultAsByteArray(String faultCode, String faultString, String faultActor,
			String details) throws B2BException, SOAPException, IOException {
		SOAP soap = SOAPFactory.createSOAP();
		// The fault code is qualified with the SOAP-ENV prefix of the envelope, as in
		// "SOAP-ENV:Client".
		soap.setSOAPFault(faultCode == null ? "SOAP-ENV:Server" : faultCode, faultString, faultActor, details);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		soap.writeTo(baos);
		return baos.toByteArray();
	}
}
