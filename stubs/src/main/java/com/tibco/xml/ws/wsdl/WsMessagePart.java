// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsMessagePart: a part of a message.
package com.tibco.xml.ws.wsdl;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.schema.SmElement;

public interface WsMessagePart extends WsComponent {
    ExpandedName getElementName();

    /** The element declaration the part names, from the schemas of the WSDL; null when unknown. */
    SmElement getElement();

    ExpandedName getTypeName();
}
