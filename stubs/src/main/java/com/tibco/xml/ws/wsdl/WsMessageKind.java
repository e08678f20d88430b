// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsMessageKind.
package com.tibco.xml.ws.wsdl;

public class WsMessageKind {
}
