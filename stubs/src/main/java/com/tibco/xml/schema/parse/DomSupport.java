// Stand-in for the maker's XML library: reads XML documents to DOM and finds the documents they point at.
package com.tibco.xml.schema.parse;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class DomSupport {
    private DomSupport() {
    }

    /** A namespace-aware DOM of the source; the resolver (when set) serves its external entities. */
    public static Document parse(InputSource in, EntityResolver resolver) throws SAXException, IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            DocumentBuilder b = f.newDocumentBuilder();
            if (resolver != null) {
                b.setEntityResolver(resolver);
            }
            b.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                }

                public void error(SAXParseException e) {
                }

                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            Document d = b.parse(in);
            if (in.getSystemId() != null) {
                d.setDocumentURI(in.getSystemId());
            }
            return d;
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    /** The location relative to the base, made absolute when the base allows it. */
    public static String absolute(String base, String location) {
        if (location == null || base == null) {
            return location;
        }
        try {
            URI l = new URI(location);
            if (l.isAbsolute()) {
                return location;
            }
            URI b = new URI(base.replace('\\', '/'));
            if (b.isOpaque()) {
                return location;
            }
            return b.resolve(l).toString();
        } catch (Exception e) {
            return location;
        }
    }

    /** Asks the resolver for the absolute location, then for the location as written, then opens it as a URL or file; null when nothing serves it. */
    public static InputSource open(String base, String location, EntityResolver resolver) {
        String abs = absolute(base, location);
        InputSource in = null;
        try {
            if (resolver != null) {
                in = resolver.resolveEntity(null, abs);
                if (in == null && !abs.equals(location)) {
                    in = resolver.resolveEntity(null, location);
                }
            }
            if (in == null) {
                File f = new File(abs);
                if (f.isFile()) {
                    in = new InputSource(f.toURI().toString());
                } else if (abs.indexOf(':') > 1 && !abs.startsWith("tibcobc:")) {
                    new java.net.URL(abs).openStream().close();
                    in = new InputSource(abs);
                }
            }
        } catch (Exception e) {
            return null;
        }
        if (in != null && in.getSystemId() == null) {
            in.setSystemId(abs);
        }
        return in;
    }
}
