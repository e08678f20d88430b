// Stand-in for the maker's XML library class: prefix-to-namespace bindings kept in order of adding.
package com.tibco.xml.data.primitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultNamespaceContext implements MutableNamespaceContext {
    private final Map<String, String> mBindings = new LinkedHashMap<String, String>();

    public DefaultNamespaceContext() {
    }

    public void add(String prefix, String namespaceURI) {
        mBindings.put(prefix == null ? "" : prefix, namespaceURI == null ? "" : namespaceURI);
    }

    public String getNamespaceURI(String prefix) {
        return mBindings.get(prefix == null ? "" : prefix);
    }

    public String getPrefix(String namespaceURI) throws NamespaceNotFoundException {
        for (Map.Entry<String, String> e : mBindings.entrySet()) {
            if (e.getValue().equals(namespaceURI == null ? "" : namespaceURI)) {
                return e.getKey();
            }
        }
        throw new NamespaceNotFoundException(namespaceURI);
    }

    public Iterator getPrefixes() {
        return new ArrayList<String>(mBindings.keySet()).iterator();
    }
}
