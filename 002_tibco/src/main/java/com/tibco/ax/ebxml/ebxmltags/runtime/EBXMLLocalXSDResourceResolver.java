package com.tibco.ax.ebxml.ebxmltags.runtime;

import org.apache.xerces.dom.CoreDOMImplementationImpl;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Serves the listed imported schemas from resources on the class path, so schema loading does not
 * fetch them from their namespace locations.
 */
public class EBXMLLocalXSDResourceResolver implements LSResourceResolver {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.ls.LSResourceResolver#resolveResource(java.lang.String,
	 * java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public LSInput resolveResource(String type, String namespaceURI,
			String publicId, String systemId, String baseURI) {
		// A new DOM implementation is created on every call.
		DOMImplementationLS impl = new CoreDOMImplementationImpl();
		LSInput ret = null;
		// Matching uses endsWith, so any namespace ending in one of these strings also matches.
		// For any other namespace null is returned, which leaves resolution to the parser's
		// default. If a resource is missing from this class's loader, the input holds a null
		// byte stream.
		if (namespaceURI != null) {
			if (namespaceURI.endsWith("http://www.w3.org/2000/09/xmldsig#")) {
				ret = impl.createLSInput();
				ret.setByteStream(EBXMLLocalXSDResourceResolver.class.getClassLoader()
						.getResourceAsStream(
								"com/tibco/ax/ebxml/resource/xmldsig-core-schema.xsd"));
			}
			if (namespaceURI.endsWith("http://www.w3.org/1999/xlink")) {
				ret = impl.createLSInput();
				ret.setByteStream(EBXMLLocalXSDResourceResolver.class.getClassLoader()
						.getResourceAsStream(
								"com/tibco/ax/ebxml/resource/xlink.xsd"));
			}
			if (namespaceURI
					.endsWith("http://schemas.xmlsoap.org/soap/envelope/")) {
				ret = impl.createLSInput();
				ret.setByteStream(EBXMLLocalXSDResourceResolver.class.getClassLoader()
						.getResourceAsStream(
								"com/tibco/ax/ebxml/resource/envelope.xsd"));
			}
			if (namespaceURI.endsWith("http://www.w3.org/XML/1998/namespace")) {
				ret = impl.createLSInput();
				ret.setByteStream(EBXMLLocalXSDResourceResolver.class.getClassLoader()
						.getResourceAsStream(
								"com/tibco/ax/ebxml/resource/xml.xsd"));
			}
		}
		return ret;
	}
}
