// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsService: a wsdl:service.
package com.tibco.xml.ws.wsdl;

import java.util.Iterator;

public interface WsService extends WsComponent {
    Iterator getPorts();
}
