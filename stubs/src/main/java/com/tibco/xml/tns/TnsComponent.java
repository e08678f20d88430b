// Stand-in for the maker's XML library class com.tibco.xml.tns.TnsComponent: a named component of a target namespace.
package com.tibco.xml.tns;

public interface TnsComponent {
    int getComponentType();

    String getName();

    String getNamespace();
}
