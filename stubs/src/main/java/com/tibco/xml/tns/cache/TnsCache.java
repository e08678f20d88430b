// Stand-in for the maker's XML library class com.tibco.xml.tns.cache.TnsCache: parsed documents by location.
package com.tibco.xml.tns.cache;

import com.tibco.xml.tns.parse.TnsDocument;

import java.util.Iterator;

import org.xml.sax.InputSource;

public interface TnsCache {
    TnsDocument getDocument(String location);

    Iterator getLocations();

    /** Parses the source (under its system id) and puts it in the cache. */
    TnsDocument documentAddedOrChanged(InputSource source);

    void documentRemoved(String location);
}
