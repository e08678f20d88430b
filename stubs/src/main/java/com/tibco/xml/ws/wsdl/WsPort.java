// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsPort: a port of a service.
package com.tibco.xml.ws.wsdl;

import com.tibco.xml.data.primitive.ExpandedName;

public interface WsPort extends WsComponent {
    ExpandedName getBindingName();

    WsBinding getBinding();
}
