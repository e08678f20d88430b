// Stand-in for the maker's XML library class: finds the prefix bound to a namespace.
package com.tibco.xml.data.primitive;

public interface NamespaceToPrefixResolver {
    String getPrefix(String namespaceURI) throws NamespaceNotFoundException;

    class NamespaceNotFoundException extends Exception {
        public NamespaceNotFoundException(String namespaceURI) {
            super("No prefix is bound to namespace " + namespaceURI);
        }
    }
}
