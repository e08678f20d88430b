// Stand-in for the maker's XML library: a constraining facet (length, pattern, minInclusive, ...) of a simple type.
package com.tibco.xml.schema.impl;

import com.tibco.xml.schema.SmTypeFacet;

public class Facet implements SmTypeFacet {
    private final String mName;
    private final String mValue;

    public Facet(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getStringValue() {
        return mValue;
    }
}
