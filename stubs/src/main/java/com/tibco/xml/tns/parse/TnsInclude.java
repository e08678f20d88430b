// Stand-in for the maker's XML library class com.tibco.xml.tns.parse.TnsInclude: an include of a document of the same namespace.
package com.tibco.xml.tns.parse;

public interface TnsInclude {
    String getLocation();

    TnsDocument getDocument();
}
