// Stand-in for the maker's XML library class com.tibco.xml.tns.parse.TnsFragment: what one document holds for one namespace.
package com.tibco.xml.tns.parse;

import com.tibco.xml.tns.TnsComponent;

import java.util.Iterator;

public interface TnsFragment {
    String getNamespaceURI();

    /** SmNamespaceKind.getInstance() for schemas, WsNamespaceKind.getInstance() for WSDL. */
    Object getNamespaceKind();

    TnsDocument getDocument();

    /** Fragments nested in this one (the schemas of a WSDL). */
    Iterator getFragments();

    Iterator getImports();

    Iterator getIncludes();

    /** TnsComponents of one kind, or of every kind for -1. */
    Iterator getComponents(int kind);

    TnsComponent getComponent(String name, int kind);
}
