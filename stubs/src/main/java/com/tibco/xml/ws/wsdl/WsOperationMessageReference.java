// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsOperationMessageReference.
package com.tibco.xml.ws.wsdl;

public interface WsOperationMessageReference {
}
