// Stand-in for the maker's XML library class com.tibco.xml.schema.impl.SmNamespaceKind: marks schema fragments.
package com.tibco.xml.schema.impl;

public final class SmNamespaceKind {
    private static final SmNamespaceKind sInstance = new SmNamespaceKind();

    public static SmNamespaceKind getInstance() {
        return sInstance;
    }

    private SmNamespaceKind() {
    }
}
