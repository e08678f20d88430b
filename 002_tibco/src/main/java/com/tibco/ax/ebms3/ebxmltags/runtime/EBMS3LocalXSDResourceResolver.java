package com.tibco.ax.ebms3.ebxmltags.runtime;

import org.apache.xerces.dom.CoreDOMImplementationImpl;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * This class implements the LSResourceResolver interface to resolve the local XSD resources
 * for schema validation 
 *
 */
public class EBMS3LocalXSDResourceResolver implements LSResourceResolver {

	/**
	 * Maps known namespaces to schema copies on the system class path, matching on the end of the
	 * namespace URI. A null or unmatched namespace returns null, so the parser falls back to its
	 * own resolution.
	 */
	public LSInput resolveResource(java.lang.String type, java.lang.String namespaceURI,
			java.lang.String publicId, java.lang.String systemId,
			java.lang.String baseURI) {
		DOMImplementationLS impl = new CoreDOMImplementationImpl(); 
		LSInput ret = null;
		if (namespaceURI != null) {				
			if (namespaceURI.endsWith("http://www.w3.org/2000/09/xmldsig#")){
				ret = impl.createLSInput();
				// getResourceAsStream yields null when the resource is not on this class's
				// loader, which leaves this input without a byte stream.
				ret.setByteStream(EBMS3LocalXSDResourceResolver.class.getClassLoader().getResourceAsStream("com/tibco/ax/ebms3/resource/xmldsig-core-schema.xsd"));
			}
			if (namespaceURI.endsWith("http://www.w3.org/1999/xlink")){
				ret = impl.createLSInput();
				ret.setByteStream(EBMS3LocalXSDResourceResolver.class.getClassLoader().getResourceAsStream("com/tibco/ax/ebms3/resource/xlink.xsd"));
			}
			if (namespaceURI.endsWith("http://schemas.xmlsoap.org/soap/envelope/")){// schema for SOAP 1.1
				ret = impl.createLSInput();
				ret.setByteStream(EBMS3LocalXSDResourceResolver.class.getClassLoader().getResourceAsStream("com/tibco/ax/ebms3/resource/soap11-envelope.xsd"));
			}
			if (namespaceURI.endsWith("http://www.w3.org/2003/05/soap-envelope")){// schema for SOAP 1.2
				ret = impl.createLSInput();
				ret.setByteStream(EBMS3LocalXSDResourceResolver.class.getClassLoader().getResourceAsStream("com/tibco/ax/ebms3/resource/soap12-envelope.xsd"));
			}
			
			//add local namespace schema resource resolve
			if (namespaceURI.endsWith("http://www.w3.org/XML/1998/namespace")){
				ret = impl.createLSInput();
				ret.setByteStream(EBMS3LocalXSDResourceResolver.class.getClassLoader().getResourceAsStream("com/tibco/ax/ebms3/resource/xml.xsd"));
			}

		}
		return ret;
	}
}
