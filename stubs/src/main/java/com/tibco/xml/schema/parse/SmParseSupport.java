// Stand-in for the maker's XML library class com.tibco.xml.schema.parse.SmParseSupport: reads a schema and what it imports and includes.
package com.tibco.xml.schema.parse;

import com.tibco.xml.schema.NamespaceEntityResolver;
import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSchemaError;
import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.validation.kernel.DefaultSchemaCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class SmParseSupport {
    /** Checks value that skips the schema-for-schemas check. */
    public static final String NO_EXTENDED_CHECKS = "NO_EXTENDED_CHECKS";

    private SmParseSupport() {
    }

    public static SmSchema parseSchema(InputSource in) throws SAXException, IOException {
        return parseSchema(in, null, null, null, null, NO_EXTENDED_CHECKS);
    }

    public static SmSchema parseSchema(InputSource in, String checks) throws SAXException, IOException {
        return parseSchema(in, null, null, null, null, checks);
    }

    /** Reads the schema; with a handler, each error and warning found is also handed to it. */
    public static SmSchema parseSchema(InputSource in, EntityResolver resolver, SmSchemaError.Handler handler, String checks)
            throws SAXException, IOException {
        SmSchema s = parseSchema(in, resolver, null, null, null, checks);
        if (handler != null) {
            try {
                s.checkErrors(handler);
            } catch (SmException e) {
                throw new SAXException(e.getMessage(), e);
            }
        }
        return s;
    }

    /**
     * Reads the schema. Imported namespaces are first looked up in the provider, then read through
     * the namespace resolver or the entity resolver; what is read is put in the store. With checks
     * other than NO_EXTENDED_CHECKS, the schema is also checked against the rules of XML Schema and
     * what fails is recorded as its errors.
     */
    public static SmSchema parseSchema(InputSource in, EntityResolver resolver, NamespaceEntityResolver nsResolver,
            SmNamespaceProvider provider, DefaultSchemaCache store, String checks) throws SAXException, IOException {
        Reading r = new Reading(resolver, nsResolver, provider, store);
        MutableSchema s = r.read(in, null);
        if (s == null) {
            throw new SAXException("Not a schema: " + in.getSystemId());
        }
        if (checks != null && !NO_EXTENDED_CHECKS.equals(checks)) {
            check(r.mRootDoc, in.getSystemId(), resolver, s);
        }
        return s;
    }

    private static void check(Document d, String systemId, final EntityResolver resolver, final MutableSchema s) {
        SchemaFactory f = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        f.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
                s.addError(new SmSchemaError(e.getMessage(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber(), true));
            }

            public void error(SAXParseException e) {
                s.addError(new SmSchemaError(e.getMessage(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber(), false));
            }

            public void fatalError(SAXParseException e) {
                error(e);
            }
        });
        if (resolver != null) {
            f.setResourceResolver(new LSResourceResolver() {
                public LSInput resolveResource(String type, String ns, String publicId, String systemId, String baseURI) {
                    InputSource is = systemId == null ? null : DomSupport.open(baseURI, systemId, resolver);
                    return is == null ? null : new Input(is);
                }
            });
        }
        try {
            f.newSchema(new DOMSource(d, systemId));
        } catch (SAXException e) {
            if (s.getErrorList().isEmpty()) {
                s.addError(new SmSchemaError(e.getMessage(), systemId, -1, -1, false));
            }
        }
    }

    /** One read of a schema and its closure. */
    private static final class Reading implements XsdReader.Loader {
        final EntityResolver mResolver;
        final NamespaceEntityResolver mNsResolver;
        final SmNamespaceProvider mProvider;
        final DefaultSchemaCache mStore;
        final Map mByLocation = new HashMap();
        Document mRootDoc;

        Reading(EntityResolver resolver, NamespaceEntityResolver nsResolver, SmNamespaceProvider provider, DefaultSchemaCache store) {
            mResolver = resolver;
            mNsResolver = nsResolver;
            mProvider = provider;
            mStore = store;
        }

        MutableSchema read(InputSource in, String chameleonNs) throws SAXException, IOException {
            Document d = DomSupport.parse(in, mResolver);
            if (mRootDoc == null) {
                mRootDoc = d;
            }
            Element root = d.getDocumentElement();
            if (!XSDL.NAMESPACE.equals(root.getNamespaceURI()) || !"schema".equals(root.getLocalName())) {
                return null;
            }
            XsdReader reader = new XsdReader(this);
            String key = in.getSystemId();
            MutableSchema s = reader.read(root, key, chameleonNs);
            if (key != null) {
                mByLocation.put(key, s);
            }
            s.setNamespaceProvider(mProvider);
            reader.checkReferences();
            return s;
        }

        public SmSchema importSchema(String ns, String location, String base) {
            if (mProvider != null) {
                SmNamespace n = mProvider.getNamespace(ns);
                if (n instanceof SmSchema) {
                    return (SmSchema) n;
                }
            }
            String abs = DomSupport.absolute(base, location);
            if (abs != null && mByLocation.containsKey(abs)) {
                return (SmSchema) mByLocation.get(abs);
            }
            try {
                InputSource in = null;
                if (mNsResolver != null) {
                    in = mNsResolver.resolveNamespaceEntity(ns, location);
                }
                if (in == null && location != null) {
                    in = DomSupport.open(base, location, mResolver);
                }
                if (in == null) {
                    return null;
                }
                if (abs != null) {
                    mByLocation.put(abs, null);
                }
                MutableSchema s = read(in, null);
                if (abs != null) {
                    mByLocation.put(abs, s);
                }
                if (s != null && mStore != null) {
                    mStore.putSchema(s.getNamespace(), s);
                }
                return s;
            } catch (Exception e) {
                return null;
            }
        }

        public SmSchema includeSchema(String location, String base, String ns) {
            String abs = DomSupport.absolute(base, location);
            if (abs != null && mByLocation.containsKey(abs)) {
                return (SmSchema) mByLocation.get(abs);
            }
            try {
                InputSource in = DomSupport.open(base, location, mResolver);
                if (in == null) {
                    return null;
                }
                mByLocation.put(abs, null);
                MutableSchema s = read(in, ns);
                mByLocation.put(abs, s);
                return s;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** An LSInput over an InputSource, for the JDK's schema reader. */
    static final class Input implements LSInput {
        private final InputSource mIn;

        Input(InputSource in) {
            mIn = in;
        }

        public java.io.Reader getCharacterStream() {
            return mIn.getCharacterStream();
        }

        /**
         * Every setter in this class ignores its argument, unlike the LSInput interface, where a
         * setter changes what the matching getter then returns; here the getters keep reading the
         * wrapped InputSource.
         */
        public void setCharacterStream(java.io.Reader r) {
        }

        public java.io.InputStream getByteStream() {
            return mIn.getByteStream();
        }

        public void setByteStream(java.io.InputStream s) {
        }

        public String getStringData() {
            return null;
        }

        public void setStringData(String s) {
        }

        public String getSystemId() {
            return mIn.getSystemId();
        }

        public void setSystemId(String s) {
        }

        public String getPublicId() {
            return mIn.getPublicId();
        }

        public void setPublicId(String s) {
        }

        public String getBaseURI() {
            return null;
        }

        public void setBaseURI(String s) {
        }

        public String getEncoding() {
            return mIn.getEncoding();
        }

        public void setEncoding(String s) {
        }

        public boolean getCertifiedText() {
            return false;
        }

        public void setCertifiedText(boolean b) {
        }
    }
}
