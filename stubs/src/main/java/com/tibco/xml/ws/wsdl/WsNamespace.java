// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsNamespace.
package com.tibco.xml.ws.wsdl;

public interface WsNamespace {
}
