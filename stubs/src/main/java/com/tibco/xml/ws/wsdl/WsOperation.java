// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsOperation: an operation of a port type.
package com.tibco.xml.ws.wsdl;

import java.util.Iterator;

public interface WsOperation extends WsComponent {
    WsOperationMessage[] getMessages(WsMessageKind kind);

    /** All WsOperationMessages in order. */
    Iterator getOperationMessages();
}
