// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.WsWsdl: a WSDL 1.1 description.
package com.tibco.xml.ws.wsdl;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry;

import java.util.Iterator;

public interface WsWsdl {
    String getTargetNamespace();

    WsExtensionsRegistry getRegistry();

    Iterator getPortTypes();

    WsPortType getPortType(ExpandedName name);

    Iterator getBindings();

    WsBinding getBinding(ExpandedName name);

    Iterator getMessages();

    WsMessage getMessage(ExpandedName name);

    Iterator getServices();

    /** The schemas held in its types section. */
    Iterator getSchemas();

    SmSchema getSchema(String namespace);
}
