// Stand-in for the maker's XML library class: the entry point that makes parsers, node factories and schema caches.
package com.tibco.xml;

import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiParser;
import com.tibco.xml.datamodel.XiParserFactory;
import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.tns.cache.TnsCache;
import com.tibco.xml.tns.impl.TargetNamespaceCache;
import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.parse.TnsFragment;

import java.util.Iterator;

public class XMLSDK {
    public XMLSDK() {
    }

    public XiFactory createNodeFactory() {
        return XiFactoryFactory.newInstance();
    }

    public XiParser createParser() {
        return XiParserFactory.newInstance();
    }

    /** An empty cache of parsed schema and WSDL documents. */
    public TnsCache createTnsCache() {
        return new TargetNamespaceCache();
    }

    /** Finds the schema of a namespace among the documents of the cache (the schemas nested in a WSDL included). */
    public SmNamespaceProvider createSmNamespaceProvider(final TnsCache cache) {
        return new SmNamespaceProvider() {
            public SmNamespace getNamespace(String namespaceURI) {
                for (Iterator it = cache.getLocations(); it.hasNext();) {
                    TnsDocument doc = cache.getDocument((String) it.next());
                    SmNamespace ns = doc == null ? null : find(doc.getFragments(), namespaceURI);
                    if (ns != null) {
                        return ns;
                    }
                }
                return null;
            }
        };
    }

    private static SmNamespace find(Iterator fragments, String namespaceURI) {
        while (fragments != null && fragments.hasNext()) {
            TnsFragment f = (TnsFragment) fragments.next();
            String ns = f.getNamespaceURI();
            if (f instanceof SmNamespace && (ns == null ? namespaceURI == null || namespaceURI.length() == 0 : ns.equals(namespaceURI))) {
                return (SmNamespace) f;
            }
            SmNamespace nested = find(f.getFragments(), namespaceURI);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }
}
