// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.impl.WsNamespaceKind: marks WSDL fragments.
package com.tibco.xml.ws.wsdl.impl;

public final class WsNamespaceKind {
    private static final WsNamespaceKind sInstance = new WsNamespaceKind();

    public static WsNamespaceKind getInstance() {
        return sInstance;
    }

    private WsNamespaceKind() {
    }
}
