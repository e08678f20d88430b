// Stand-in for the maker's XML library class com.tibco.xml.tns.TargetNamespace: the components one document set gives a namespace.
package com.tibco.xml.tns;

public interface TargetNamespace {
    String getNamespaceURI();
}
