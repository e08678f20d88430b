// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsOperationMessage: the input, output or fault of an operation.
package com.tibco.xml.ws.wsdl;

import com.tibco.xml.data.primitive.ExpandedName;

public interface WsOperationMessage extends WsComponent {
    WsMessageKind getKind();

    ExpandedName getMessageName();

    /** The message it names, or null. */
    WsMessage getMessage();
}
