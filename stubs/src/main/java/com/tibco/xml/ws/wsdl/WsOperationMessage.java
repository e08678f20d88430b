// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsOperationMessage.
package com.tibco.xml.ws.wsdl;

public interface WsOperationMessage {
}
