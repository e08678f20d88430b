// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsComponent: a named part of a WSDL document.
package com.tibco.xml.ws.wsdl;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.tns.TnsComponent;

import java.util.Iterator;

public interface WsComponent extends TnsComponent {
    WsWsdl getWsdl();

    String getLocalName();

    ExpandedName getExpandedName();

    /** The extension elements (WsMutableExtensionElement) of this component. */
    Iterator getExtensionElements();
}
