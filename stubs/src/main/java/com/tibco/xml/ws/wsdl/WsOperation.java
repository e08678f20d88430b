// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsOperation.
package com.tibco.xml.ws.wsdl;

public interface WsOperation {
}
