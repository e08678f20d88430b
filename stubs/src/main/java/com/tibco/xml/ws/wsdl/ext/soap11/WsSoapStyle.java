// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.ext.soap11.WsSoapStyle: document or rpc.
package com.tibco.xml.ws.wsdl.ext.soap11;

public final class WsSoapStyle {
    public static final WsSoapStyle DOCUMENT = new WsSoapStyle("document");
    public static final WsSoapStyle RPC = new WsSoapStyle("rpc");

    private final String mName;

    private WsSoapStyle(String name) {
        mName = name;
    }

    public static WsSoapStyle forName(String name) {
        return "rpc".equals(name) ? RPC : "document".equals(name) ? DOCUMENT : null;
    }

    public String toString() {
        return mName;
    }
}
