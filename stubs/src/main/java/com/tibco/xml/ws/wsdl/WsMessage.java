// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsMessage.
package com.tibco.xml.ws.wsdl;

public interface WsMessage {
}
