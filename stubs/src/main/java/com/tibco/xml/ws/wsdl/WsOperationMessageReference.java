// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsOperationMessageReference: the input, output or fault of a binding operation.
package com.tibco.xml.ws.wsdl;

public interface WsOperationMessageReference extends WsComponent {
    WsMessageKind getKind();
}
