// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsMessage: a wsdl:message.
package com.tibco.xml.ws.wsdl;

import java.util.Iterator;

public interface WsMessage extends WsComponent {
    /** The WsMessageParts in order. */
    Iterator getMessageParts();
}
