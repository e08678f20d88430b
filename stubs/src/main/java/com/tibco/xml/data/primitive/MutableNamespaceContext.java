// Stand-in for the maker's XML library class: a set of prefix-to-namespace bindings that can grow.
package com.tibco.xml.data.primitive;

import java.util.Iterator;

public interface MutableNamespaceContext extends NamespaceToPrefixResolver {
    void add(String prefix, String namespaceURI);

    String getNamespaceURI(String prefix);

    Iterator getPrefixes();
}
