// Stand-in for the maker's XML library class com.tibco.xml.tns.parse.helpers.TnsURLClosure: loads documents and all they import and include into a TNS cache.
package com.tibco.xml.tns.parse.helpers;

import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSchemaError;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.schema.parse.DomSupport;
import com.tibco.xml.schema.parse.XsdReader;
import com.tibco.xml.tns.cache.TnsCache;
import com.tibco.xml.tns.impl.TargetNamespaceCache;
import com.tibco.xml.tns.impl.TnsDocumentImpl;
import com.tibco.xml.tns.impl.TnsErrorImpl;
import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.parse.TnsErrorSeverity;
import com.tibco.xml.tns.parse.TnsFragment;
import com.tibco.xml.ws.wsdl.build.WsMutableWsdl;
import com.tibco.xml.ws.wsdl.impl.WsdlReader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public final class TnsURLClosure implements XsdReader.Loader, SmNamespaceProvider {
    private final TnsCache mCache;
    private final EntityResolver mResolver;
    private final Map mLocal = new HashMap();
    private final Set mUnresolved = new LinkedHashSet();

    private TnsURLClosure(TnsCache cache, EntityResolver resolver) {
        mCache = cache;
        mResolver = resolver;
    }

    /**
     * Loads each location (asking the resolver first) and everything it imports and includes into
     * the cache; documents already cached are kept. Returns the locations that could not be read.
     */
    public static Set closure(TnsCache cache, String[] locations, EntityResolver resolver) {
        TnsURLClosure c = new TnsURLClosure(cache, resolver);
        for (int i = 0; i < locations.length; i++) {
            if (c.document(locations[i]) != null) {
                continue;
            }
            InputSource in = DomSupport.open(null, locations[i], resolver);
            if (in == null) {
                c.mUnresolved.add(locations[i]);
            } else {
                c.load(in, locations[i], null);
            }
        }
        return c.mUnresolved;
    }

    /** Loads one source (under its system id) and its closure into the cache. */
    public static TnsDocument load(TnsCache cache, InputSource in, EntityResolver resolver) {
        return new TnsURLClosure(cache, resolver).load(in, in.getSystemId(), null);
    }

    private TnsDocument document(String location) {
        TnsDocument d = mCache.getDocument(location);
        return d != null ? d : (TnsDocument) mLocal.get(location);
    }

    private TnsDocument load(InputSource in, String location, String chameleonNs) {
        TnsDocumentImpl doc = new TnsDocumentImpl(location);
        if (mCache instanceof TargetNamespaceCache) {
            ((TargetNamespaceCache) mCache).putDocument(doc);
        } else {
            mLocal.put(location, doc);
        }
        Document dom;
        try {
            if (in.getSystemId() == null) {
                in.setSystemId(location);
            }
            dom = DomSupport.parse(in, mResolver);
        } catch (SAXParseException e) {
            doc.addError(new TnsErrorImpl(TnsErrorSeverity.FATAL, e.getMessage(), location, e.getLineNumber(), e.getColumnNumber()));
            return doc;
        } catch (Exception e) {
            doc.addError(new TnsErrorImpl(TnsErrorSeverity.FATAL, e.toString(), location, -1, -1));
            return doc;
        }
        Element root = dom.getDocumentElement();
        if (XSDL.NAMESPACE.equals(root.getNamespaceURI()) && "schema".equals(root.getLocalName())) {
            XsdReader r = new XsdReader(this);
            MutableSchema s = r.read(root, location, chameleonNs);
            s.setDocument(doc);
            s.setNamespaceProvider(this);
            doc.addFragment(s);
            r.checkReferences();
            errors(s, doc);
        } else if (WsMutableWsdl.WSDL_NAMESPACE.equals(root.getNamespaceURI()) && "definitions".equals(root.getLocalName())) {
            WsMutableWsdl w = new WsdlReader().read(root, location, this, this);
            w.setDocument(doc);
            doc.addFragment(w);
            for (Iterator it = w.getSchemas(); it.hasNext();) {
                MutableSchema s = (MutableSchema) it.next();
                s.setDocument(doc);
                errors(s, doc);
            }
        } else {
            doc.addError(new TnsErrorImpl(TnsErrorSeverity.ERROR, "Neither a schema nor a WSDL: {" + root.getNamespaceURI() + "}"
                    + root.getLocalName(), location, -1, -1));
        }
        return doc;
    }

    private static void errors(MutableSchema s, TnsDocumentImpl doc) {
        for (Iterator it = s.getErrorList().iterator(); it.hasNext();) {
            SmSchemaError e = (SmSchemaError) it.next();
            doc.addError(new TnsErrorImpl(e.isWarning() ? TnsErrorSeverity.WARNING : TnsErrorSeverity.ERROR, e.getMessage(),
                    e.getLocation(), e.getLineNumber(), e.getColumn()));
        }
    }

    private SmSchema schemaOf(TnsDocument d) {
        TnsFragment f = d == null ? null : d.getSingleFragment();
        return f instanceof SmSchema ? (SmSchema) f : null;
    }

    public SmSchema importSchema(String namespace, String location, String base) {
        if (location == null) {
            SmNamespace n = getNamespace(namespace);
            return n instanceof SmSchema ? (SmSchema) n : null;
        }
        return fetch(location, base, null);
    }

    public SmSchema includeSchema(String location, String base, String namespace) {
        return location == null ? null : fetch(location, base, namespace);
    }

    private SmSchema fetch(String location, String base, String chameleonNs) {
        String abs = DomSupport.absolute(base, location);
        TnsDocument d = document(abs);
        if (d == null && !abs.equals(location)) {
            d = document(location);
        }
        if (d != null) {
            return schemaOf(d);
        }
        InputSource in = DomSupport.open(base, location, mResolver);
        if (in == null) {
            mUnresolved.add(abs);
            return null;
        }
        return schemaOf(load(in, abs, chameleonNs));
    }

    /** A schema of the namespace among the documents loaded so far. */
    public SmNamespace getNamespace(String namespaceURI) {
        if (mCache instanceof SmNamespaceProvider) {
            SmNamespace n = ((SmNamespaceProvider) mCache).getNamespace(namespaceURI);
            if (n != null) {
                return n;
            }
        }
        for (Iterator it = mLocal.values().iterator(); it.hasNext();) {
            SmSchema s = schemaOf((TnsDocument) it.next());
            if (s != null && (s.getNamespace() == null ? namespaceURI == null || namespaceURI.length() == 0 : s.getNamespace().equals(namespaceURI))) {
                return s;
            }
        }
        return null;
    }
}
