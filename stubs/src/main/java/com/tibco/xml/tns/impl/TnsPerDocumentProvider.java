// Stand-in for the maker's XML library class com.tibco.xml.tns.impl.TnsPerDocumentProvider: finds a namespace in one document, else asks a fallback.
package com.tibco.xml.tns.impl;

import com.tibco.xml.tns.TargetNamespace;
import com.tibco.xml.tns.TargetNamespaceProvider;
import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.parse.TnsFragment;
import com.tibco.xml.tns.parse.TnsImport;
import com.tibco.xml.tns.parse.TnsInclude;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TnsPerDocumentProvider implements TargetNamespaceProvider {
    private final TnsDocument mDocument;
    private final TargetNamespaceProvider mFallback;

    /** other: not used by this stand-in (the maker's third argument). */
    public TnsPerDocumentProvider(TnsDocument document, TargetNamespaceProvider fallback, Object other) {
        mDocument = document;
        mFallback = fallback;
    }

    public TargetNamespace getNamespace(String namespace, Class kind) {
        TargetNamespace t = find(mDocument, namespace, kind);
        if (t == null && mFallback != null) {
            t = mFallback.getNamespace(namespace, kind);
        }
        return t;
    }

    /** A fragment of that namespace and kind in the document or in what it imports and includes. */
    public static TargetNamespace find(TnsDocument doc, String namespace, Class kind) {
        return find(doc, namespace, kind, new HashSet());
    }

    private static TargetNamespace find(TnsDocument doc, String namespace, Class kind, Set seen) {
        if (doc == null || !seen.add(doc)) {
            return null;
        }
        for (Iterator it = doc.getFragments(); it.hasNext();) {
            TargetNamespace t = find((TnsFragment) it.next(), namespace, kind, seen);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static TargetNamespace find(TnsFragment f, String namespace, Class kind, Set seen) {
        if (f instanceof TargetNamespace && (kind == null || kind.isInstance(f)) && same(f.getNamespaceURI(), namespace)) {
            return (TargetNamespace) f;
        }
        for (Iterator it = f.getFragments(); it.hasNext();) {
            TargetNamespace t = find((TnsFragment) it.next(), namespace, kind, seen);
            if (t != null) {
                return t;
            }
        }
        for (Iterator it = f.getImports(); it.hasNext();) {
            TargetNamespace t = find(((TnsImport) it.next()).getDocument(), namespace, kind, seen);
            if (t != null) {
                return t;
            }
        }
        for (Iterator it = f.getIncludes(); it.hasNext();) {
            TargetNamespace t = find(((TnsInclude) it.next()).getDocument(), namespace, kind, seen);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static boolean same(String a, String b) {
        return a == null || a.length() == 0 ? b == null || b.length() == 0 : a.equals(b);
    }
}
