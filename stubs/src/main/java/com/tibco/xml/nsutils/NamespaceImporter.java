// Stand-in for the maker's XML library class: the prefix bindings a document brings into scope.
package com.tibco.xml.nsutils;

import com.tibco.xml.data.primitive.NamespaceToPrefixResolver.NamespaceNotFoundException;

import java.util.Iterator;

public interface NamespaceImporter {
    String getNamespaceURI(String prefix);

    String getPrefixForNamespaceURI(String namespaceURI) throws NamespaceNotFoundException;

    Iterator getPrefixes();
}
