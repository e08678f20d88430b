// Stand-in for the maker's XML library: one attribute of another namespace on a schema declaration.
package com.tibco.xml.schema.impl;

import com.tibco.xml.schema.SmMetaForeignAttribute;

public class ForeignAttribute implements SmMetaForeignAttribute {
    private final String mNamespace;
    private final String mName;
    private final String mValue;

    public ForeignAttribute(String namespace, String name, String value) {
        mNamespace = namespace;
        mName = name;
        mValue = value;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
