/*
 * Supplies the XML parser with schema and DTD documents packaged on the system class path instead
 * of loading them from their published locations. A request carrying a namespace is matched only
 * by that namespace, and one without a namespace is matched only by its system id, for two DTD
 * file names. Each match returns a fresh input that holds just a byte stream of the packaged copy.
 * Anything unmatched yields null, which under the DOM Level 3 Load and Save contract lets the
 * parser fall back to its own resolution.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.sun.org.apache.xerces.internal.dom.CoreDOMImplementationImpl;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class  BCWSMessageResourceResolver implements LSResourceResolver {
    /**
     * Each constant is a class-path resource name, read through the system class loader, so the
     * resource folder must be visible to that loader rather than only to this class's loader.
     */
    private static final String BCWS_ABSTRACT_SCHEMA = "com/tibco/ax/fw/runtime/bcws/resource/BCWS-Abstract-1.0.xsd";
    private static final String BCWS_OASIS_WSSEC_EXT_SCHEMA = "com/tibco/ax/fw/runtime/bcws/resource/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String BCWS_OASIS_WSSEC_UTIL_SCHEMA = "com/tibco/ax/fw/runtime/bcws/resource/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String BCWS_XMLDSIG_CORE_SCHEMA = "com/tibco/ax/fw/runtime/bcws/resource/xmldsig-core-schema.xsd";
    private static final String BCWS_XML_SCHEMA = "com/tibco/ax/fw/runtime/bcws/resource/xml.xsd";
    private static final String BCWS_DATATYPES_SCHEMA_DTD = "com/tibco/ax/fw/runtime/bcws/resource/datatypes.dtd";
    private static final String BCWS_XMLSCHEMA_SCHEMA = "com/tibco/ax/fw/runtime/bcws/resource/XMLSchema.xsd";
    private static final String BCWS_XMLSCHEMA_SCHEMA_DTD = "com/tibco/ax/fw/runtime/bcws/resource/XMLSchema.dtd";

    @Override
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
        // The implementation serves only as a factory for empty LSInput objects; the inputs built
        // below get a byte stream but no system id or base URI.
        DOMImplementationLS impl = new CoreDOMImplementationImpl();
        LSInput ret = null;
        // When a namespace is present the system id is never consulted, so an unmatched namespace
        // returns null even if its system id names one of the DTDs.
        if (namespaceURI != null) {
            if (namespaceURI.endsWith("http://www.w3.org/2001/XMLSchema")) {
                ret = impl.createLSInput();
                ret.setByteStream(ClassLoader.getSystemClassLoader().getResourceAsStream(BCWS_XMLSCHEMA_SCHEMA));
                return ret;
            } else if (namespaceURI.endsWith("http://www.w3.org/XML/1998/namespace")) {
                ret = impl.createLSInput();
                ret.setByteStream(ClassLoader.getSystemClassLoader().getResourceAsStream(BCWS_XML_SCHEMA));
                return ret;
            } else if (namespaceURI.endsWith("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd")) {
                ret = impl.createLSInput();
                ret.setByteStream(ClassLoader.getSystemClassLoader().getResourceAsStream(BCWS_OASIS_WSSEC_UTIL_SCHEMA));
                return ret;
            } else if (namespaceURI.endsWith("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")) {
                ret = impl.createLSInput();
                ret.setByteStream(ClassLoader.getSystemClassLoader().getResourceAsStream(BCWS_OASIS_WSSEC_EXT_SCHEMA));
                return ret;
            } else if (namespaceURI.endsWith("http://www.tibco.com/2008/AX/BC/AbstractWebService")) {
                ret = impl.createLSInput();
                ret.setByteStream(ClassLoader.getSystemClassLoader().getResourceAsStream(BCWS_ABSTRACT_SCHEMA));
                return ret;
            } else if (namespaceURI.endsWith("http://www.w3.org/2000/09/xmldsig#")) {
                ret = impl.createLSInput();
                ret.setByteStream(ClassLoader.getSystemClassLoader().getResourceAsStream(BCWS_XMLDSIG_CORE_SCHEMA));
                return ret;
            } else if (namespaceURI.endsWith("http://www.w3.org/2001/datatypes.dtd")) {
                ret = impl.createLSInput();
                ret.setByteStream(ClassLoader.getSystemClassLoader().getResourceAsStream(BCWS_DATATYPES_SCHEMA_DTD));
                return ret;
            }
        } else {
            // Without a namespace, matching uses only the file-name suffix, so any path ending in
            // "datatypes.dtd", such as "../schemas/datatypes.dtd", is served from the bundled
            // copy.
            if(systemId != null){
                if(systemId.endsWith("datatypes.dtd")){
                    ret = impl.createLSInput();
                    ret.setByteStream(ClassLoader.getSystemClassLoader().getResourceAsStream(BCWS_DATATYPES_SCHEMA_DTD));
                    return ret;
                }
                else if(systemId.endsWith("XMLSchema.dtd")){
                    ret = impl.createLSInput();
                    ret.setByteStream(ClassLoader.getSystemClassLoader().getResourceAsStream(BCWS_XMLSCHEMA_SCHEMA_DTD));
                    return ret;
                }
            } 
            
        }
        // Reached only when nothing matched, so ret is still null here.
        return ret;
    }
}
