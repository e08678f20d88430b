// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsMessageKind: input, output or fault.
package com.tibco.xml.ws.wsdl;

public final class WsMessageKind {
    public static final WsMessageKind INPUT = new WsMessageKind("input");
    public static final WsMessageKind OUTPUT = new WsMessageKind("output");
    public static final WsMessageKind FAULT = new WsMessageKind("fault");

    private final String mName;

    private WsMessageKind(String name) {
        mName = name;
    }

    /** The WSDL element name: input, output or fault. */
    public String getName() {
        return mName;
    }

    public static WsMessageKind forName(String name) {
        return "input".equals(name) ? INPUT : "output".equals(name) ? OUTPUT : "fault".equals(name) ? FAULT : null;
    }

    public String toString() {
        return mName;
    }
}
