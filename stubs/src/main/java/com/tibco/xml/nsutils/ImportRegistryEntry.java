// Stand-in for the maker's XML library class: one schema import, a namespace and where it is found.
package com.tibco.xml.nsutils;

public class ImportRegistryEntry {
    private final String mNamespaceURI;
    private final String mLocation;

    public ImportRegistryEntry(String namespaceURI, String location) {
        mNamespaceURI = namespaceURI;
        mLocation = location;
    }

    public String getNamespaceURI() {
        return mNamespaceURI;
    }

    public String getLocation() {
        return mLocation;
    }
}
