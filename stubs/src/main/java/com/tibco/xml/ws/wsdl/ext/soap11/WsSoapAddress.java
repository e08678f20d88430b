// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.ext.soap11.WsSoapAddress: the soap:address of a port.
package com.tibco.xml.ws.wsdl.ext.soap11;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.ws.wsdl.WsPort;
import com.tibco.xml.ws.wsdl.build.WsMutableExtensionElement;
import com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

public class WsSoapAddress extends WsMutableExtensionElement {
    private String mLocation;

    public WsSoapAddress() {
        super(new ExpandedName(WsExtensionsRegistry.SOAP_NAMESPACE, "address"), null);
    }

    /** The SOAP 1.1 extensions are always known to a registry of this stand-in; nothing to add. */
    public static void register(WsExtensionsRegistry registry) {
    }

    public static WsSoapAddress getFrom(WsPort port) {
        return (WsSoapAddress) WsComponentBase.findExtension(port, WsSoapAddress.class);
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }
}
