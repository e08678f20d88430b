// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsPort.
package com.tibco.xml.ws.wsdl;

public interface WsPort {
}
