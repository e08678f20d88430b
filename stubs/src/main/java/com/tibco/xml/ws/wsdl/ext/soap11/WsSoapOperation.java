// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.ext.soap11.WsSoapOperation: the soap:operation of a binding operation.
package com.tibco.xml.ws.wsdl.ext.soap11;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.ws.wsdl.WsOperationReference;
import com.tibco.xml.ws.wsdl.build.WsMutableExtensionElement;
import com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

public class WsSoapOperation extends WsMutableExtensionElement {
    private String mSoapAction;
    private WsSoapStyle mStyle;

    public WsSoapOperation() {
        super(new ExpandedName(WsExtensionsRegistry.SOAP_NAMESPACE, "operation"), null);
    }

    public static WsSoapOperation getFrom(WsOperationReference operation) {
        return (WsSoapOperation) WsComponentBase.findExtension(operation, WsSoapOperation.class);
    }

    public String getSoapAction() {
        return mSoapAction;
    }

    public void setSoapAction(String soapAction) {
        mSoapAction = soapAction;
    }

    public WsSoapStyle getStyle() {
        return mStyle;
    }

    public void setStyle(WsSoapStyle style) {
        mStyle = style;
    }
}
