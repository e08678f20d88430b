// Stand-in for the maker's XML library class com.tibco.xml.tns.impl.TargetNamespaceCache: parsed schema and WSDL documents by location.
package com.tibco.xml.tns.impl;

import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.tns.TargetNamespace;
import com.tibco.xml.tns.TargetNamespaceProvider;
import com.tibco.xml.tns.cache.TnsCache;
import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.parse.TnsFragment;
import com.tibco.xml.tns.parse.helpers.TnsURLClosure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.InputSource;

public class TargetNamespaceCache implements TnsCache, SmNamespaceProvider, TargetNamespaceProvider {
    private final Map mDocuments = new LinkedHashMap();

    public synchronized TnsDocument getDocument(String location) {
        return location == null ? null : (TnsDocument) mDocuments.get(location);
    }

    public synchronized Iterator getLocations() {
        return new ArrayList(mDocuments.keySet()).iterator();
    }

    public synchronized void putDocument(TnsDocument document) {
        mDocuments.put(document.getLocation(), document);
    }

    public synchronized void documentRemoved(String location) {
        mDocuments.remove(location);
    }

    public TnsDocument documentAddedOrChanged(InputSource source) {
        documentRemoved(source.getSystemId());
        TnsURLClosure.load(this, source, null);
        return getDocument(source.getSystemId());
    }

    /** The schema of that namespace from the first cached document that has one. */
    public SmNamespace getNamespace(String namespaceURI) {
        TargetNamespace t = getNamespace(namespaceURI, SmNamespace.class);
        return t instanceof SmNamespace ? (SmNamespace) t : null;
    }

    public synchronized TargetNamespace getNamespace(String namespace, Class kind) {
        for (Iterator it = mDocuments.values().iterator(); it.hasNext();) {
            TargetNamespace t = TnsPerDocumentProvider.find((TnsDocument) it.next(), namespace, kind);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
