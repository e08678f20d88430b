// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsBinding: a wsdl:binding.
package com.tibco.xml.ws.wsdl;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.Iterator;

public interface WsBinding extends WsComponent {
    ExpandedName getPortTypeName();

    WsPortType getPortType();

    Iterator getOperations();

    WsOperationReference getOperation(String name);
}
