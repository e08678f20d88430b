// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.ext.soap11.WsSoapUse: literal or encoded.
package com.tibco.xml.ws.wsdl.ext.soap11;

public final class WsSoapUse {
    public static final WsSoapUse LITERAL = new WsSoapUse("literal");
    public static final WsSoapUse ENCODED = new WsSoapUse("encoded");

    private final String mName;

    private WsSoapUse(String name) {
        mName = name;
    }

    public static WsSoapUse forName(String name) {
        return "encoded".equals(name) ? ENCODED : "literal".equals(name) ? LITERAL : null;
    }

    public String toString() {
        return mName;
    }
}
