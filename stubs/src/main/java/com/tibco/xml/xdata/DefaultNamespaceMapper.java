// Stand-in for the maker's XML library class: prefix-to-namespace bindings of a process definition.
package com.tibco.xml.xdata;

import com.tibco.xml.data.primitive.NamespaceToPrefixResolver.NamespaceNotFoundException;
import com.tibco.xml.nsutils.NamespaceImporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultNamespaceMapper implements NamespaceImporter {
    private final Map<String, String> mBindings = new LinkedHashMap<String, String>();

    public DefaultNamespaceMapper() {
    }

    public void addNamespaceURI(String prefix, String namespaceURI) {
        mBindings.put(prefix == null ? "" : prefix, namespaceURI);
    }

    public String getNamespaceURI(String prefix) {
        return mBindings.get(prefix == null ? "" : prefix);
    }

    /** The prefix bound to the namespace; NamespaceNotFoundException when none is. */
    public String getPrefixForNamespaceURI(String namespaceURI) throws NamespaceNotFoundException {
        for (Map.Entry<String, String> e : mBindings.entrySet()) {
            if (e.getValue() != null && e.getValue().equals(namespaceURI)) {
                return e.getKey();
            }
        }
        throw new NamespaceNotFoundException(namespaceURI);
    }

    public Iterator getPrefixes() {
        return new ArrayList<String>(mBindings.keySet()).iterator();
    }
}
