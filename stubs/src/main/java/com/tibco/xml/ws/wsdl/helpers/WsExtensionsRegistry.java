// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry: makes the extension elements of WSDL components.
package com.tibco.xml.ws.wsdl.helpers;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.ws.wsdl.WsComponent;
import com.tibco.xml.ws.wsdl.build.WsMutableExtensionElement;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapAddress;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapBinding;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapBody;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapHeader;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapOperation;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

public class WsExtensionsRegistry {
    public static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";

    /** A SOAP 1.1 extension (binding, operation, body, header, address) made and added to the component. */
    public WsMutableExtensionElement createExtensionElement(ExpandedName name, WsComponent parent) {
        WsMutableExtensionElement e = createSoapExtension(name);
        if (e == null) {
            throw new IllegalArgumentException("No extension element " + name);
        }
        ((WsComponentBase) parent).addExtensionElement(e);
        return e;
    }

    /** An extension element holding the node; the caller adds it to the component. */
    public WsMutableExtensionElement createExtensionElement(ExpandedName name, WsComponent parent, XiNode node) {
        return new WsMutableExtensionElement(node != null && node.getName() != null ? node.getName() : name, node);
    }

    /** The SOAP 1.1 extension of that name, or null. */
    public static WsMutableExtensionElement createSoapExtension(ExpandedName name) {
        if (name == null || !SOAP_NAMESPACE.equals(name.getNamespaceURI())) {
            return null;
        }
        String n = name.getLocalName();
        return "binding".equals(n) ? new WsSoapBinding() : "operation".equals(n) ? new WsSoapOperation()
                : "body".equals(n) ? new WsSoapBody() : "header".equals(n) ? new WsSoapHeader()
                : "address".equals(n) ? (WsMutableExtensionElement) new WsSoapAddress() : null;
    }
}
