// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.ext.soap11.WsSoapBinding: the soap:binding of a binding.
package com.tibco.xml.ws.wsdl.ext.soap11;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.ws.wsdl.WsBinding;
import com.tibco.xml.ws.wsdl.build.WsMutableExtensionElement;
import com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

public class WsSoapBinding extends WsMutableExtensionElement {
    private String mTransport;
    private WsSoapStyle mStyle;

    public WsSoapBinding() {
        super(new ExpandedName(WsExtensionsRegistry.SOAP_NAMESPACE, "binding"), null);
    }

    public static WsSoapBinding getFrom(WsBinding binding) {
        return (WsSoapBinding) WsComponentBase.findExtension(binding, WsSoapBinding.class);
    }

    public String getTransport() {
        return mTransport;
    }

    public void setTransport(String transport) {
        mTransport = transport;
    }

    public WsSoapStyle getStyle() {
        return mStyle;
    }

    public void setStyle(WsSoapStyle style) {
        mStyle = style;
    }
}
