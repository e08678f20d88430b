// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsPortType: a wsdl:portType.
package com.tibco.xml.ws.wsdl;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.Iterator;

public interface WsPortType extends WsComponent {
    Iterator getOperations();

    WsOperation getOperation(ExpandedName name);

    WsOperation getOperation(String name);
}
