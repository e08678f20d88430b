// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsWsdl.
package com.tibco.xml.ws.wsdl;

public interface WsWsdl {
}
