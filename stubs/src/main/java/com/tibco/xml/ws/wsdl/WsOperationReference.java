// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsOperationReference: an operation of a binding.
package com.tibco.xml.ws.wsdl;

import java.util.Iterator;

public interface WsOperationReference extends WsComponent {
    WsBinding getBinding();

    Iterator getMessages();

    /** The input, output or fault of that name, or the one of the kind the port type's operation message of that name has. */
    WsOperationMessageReference getMessage(String name);
}
