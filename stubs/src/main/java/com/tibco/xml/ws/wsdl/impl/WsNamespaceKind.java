// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.impl.WsNamespaceKind.
package com.tibco.xml.ws.wsdl.impl;

public class WsNamespaceKind {
}
