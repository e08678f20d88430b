// Stand-in for the maker's XML library class com.tibco.xml.tns.TargetNamespaceProvider: finds a target namespace of a kind.
package com.tibco.xml.tns;

public interface TargetNamespaceProvider {
    TargetNamespace getNamespace(String namespace, Class kind);
}
