// Stand-in for the maker's XML library class com.tibco.xml.tns.parse.TnsImport: an import of another namespace's document.
package com.tibco.xml.tns.parse;

public interface TnsImport {
    String getNamespaceURI();

    /** The location as written, or null. */
    String getLocation();

    /** The imported document, or null when it was not resolved. */
    TnsDocument getDocument();
}
