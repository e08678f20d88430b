// Stand-in for the maker's XML library class com.tibco.xml.validation.impl.SchemaMapImpl: schemas read for validation, checked by the JDK's validator.
package com.tibco.xml.validation.impl;

import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSchemaSpace;
import com.tibco.xml.schema.parse.DomSupport;
import com.tibco.xml.schema.parse.SmParseSupport;
import com.tibco.xml.validation.SchemaMap;
import com.tibco.xml.validation.kernel.DefaultSchemaCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SchemaMapImpl implements SchemaMap, SmSchemaSpace {
    private EntityResolver mResolver;
    private ErrorHandler mErrorHandler;
    private final Map mPolicies = new HashMap();
    private final List mSources = new ArrayList();
    private final DefaultSchemaCache mCache = new DefaultSchemaCache();
    private final List mRoots = new ArrayList();
    private Schema mCompiled;

    public void setEntityResolver(EntityResolver resolver) {
        mResolver = resolver;
    }

    public EntityResolver getEntityResolver() {
        return mResolver;
    }

    public void setErrorHandler(ErrorHandler handler) {
        mErrorHandler = handler;
    }

    public void setPolicy(String name, String value) {
        mPolicies.put(name, value);
    }

    public synchronized void addSchema(InputSource source) throws Exception {
        Object[] copy = copy(source);
        InputSource in = toInput(copy, source.getSystemId());
        SmSchema s = SmParseSupport.parseSchema(in, mResolver, null, mCache, mCache, SmParseSupport.NO_EXTENDED_CHECKS);
        mCache.putSchema(s.getNamespace(), s);
        mRoots.add(s);
        mSources.add(new Object[] {copy, source.getSystemId()});
        mCompiled = null;
    }

    /** XDR is an old Microsoft format the JDK does not read; such a schema cannot be used. */
    public void addXDR(String fileName, InputSource source) throws Exception {
        throw new SAXException("XDR schemas are not supported: " + fileName);
    }

    public SmSchemaSpace getSchemaSpace() {
        return this;
    }

    public Iterator schemaIterator() {
        List all = new ArrayList(mRoots);
        for (Iterator it = mCache.getAllSchemas(); it.hasNext();) {
            Object s = it.next();
            if (!all.contains(s)) {
                all.add(s);
            }
        }
        return all.iterator();
    }

    /** The schemas as the JDK's validator reads them, made once. */
    public synchronized Schema getValidationSchema() throws SAXException {
        if (mCompiled == null) {
            SchemaFactory f = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            if (mErrorHandler != null) {
                f.setErrorHandler(mErrorHandler);
            }
            if (mResolver != null) {
                f.setResourceResolver(resourceResolver(mResolver));
            }
            Source[] sources = new Source[mSources.size()];
            for (int i = 0; i < sources.length; i++) {
                Object[] s = (Object[]) mSources.get(i);
                Object[] c = (Object[]) s[0];
                StreamSource ss = c[0] instanceof byte[] ? new StreamSource(new ByteArrayInputStream((byte[]) c[0]))
                        : c[0] instanceof String ? new StreamSource(new StringReader((String) c[0])) : new StreamSource();
                ss.setSystemId((String) s[1]);
                sources[i] = ss;
            }
            mCompiled = f.newSchema(sources);
        }
        return mCompiled;
    }

    /** Lets the JDK's schema reader find imported documents through an EntityResolver. */
    public static LSResourceResolver resourceResolver(final EntityResolver resolver) {
        return new LSResourceResolver() {
            public LSInput resolveResource(String type, String ns, String publicId, String systemId, String baseURI) {
                if (systemId == null) {
                    return null;
                }
                final InputSource is = DomSupport.open(baseURI, systemId, resolver);
                if (is == null) {
                    return null;
                }
                org.w3c.dom.ls.DOMImplementationLS ls;
                try {
                    ls = (org.w3c.dom.ls.DOMImplementationLS) javax.xml.parsers.DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder().getDOMImplementation().getFeature("LS", "3.0");
                } catch (Exception e) {
                    return null;
                }
                LSInput in = ls.createLSInput();
                in.setByteStream(is.getByteStream());
                in.setCharacterStream(is.getCharacterStream());
                in.setSystemId(is.getSystemId());
                in.setPublicId(is.getPublicId());
                in.setEncoding(is.getEncoding());
                return in;
            }
        };
    }

    /** The content of the source kept, so it can be read more than once: {byte[] or String or null}. */
    private static Object[] copy(InputSource source) throws IOException {
        InputStream bs = source.getByteStream();
        if (bs != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = bs.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return new Object[] {out.toByteArray()};
        }
        Reader r = source.getCharacterStream();
        if (r != null) {
            StringWriter out = new StringWriter();
            char[] buf = new char[8192];
            for (int n; (n = r.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return new Object[] {out.toString()};
        }
        return new Object[] {null};
    }

    private static InputSource toInput(Object[] copy, String systemId) {
        InputSource in = copy[0] instanceof byte[] ? new InputSource(new ByteArrayInputStream((byte[]) copy[0]))
                : copy[0] instanceof String ? new InputSource(new StringReader((String) copy[0])) : new InputSource();
        in.setSystemId(systemId);
        return in;
    }
}
