/*
 * Parses an XML string into a namespace-aware DOM Document, using a new factory on each call.
 * Parser configuration, SAX and I/O failures reach the caller as checked exceptions.
 */
package com.tibco.ax.ebms3.security;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads XML text, such as a SAML assertion, into a namespace-aware DOM document.
 */
public class SOAPUtil {

	private SOAPUtil() {
	}

	public static Document toSOAPPart(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// With this feature on, any input that carries a DOCTYPE declaration is rejected with a
		// SAXException instead of being parsed.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
