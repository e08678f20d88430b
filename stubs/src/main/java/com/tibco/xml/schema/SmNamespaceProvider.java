// Stand-in for the maker's XML library class com.tibco.xml.schema.SmNamespaceProvider: finds the schema of a namespace.
package com.tibco.xml.schema;

public interface SmNamespaceProvider {
    SmNamespace getNamespace(String namespaceURI);
}
