// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.ext.soap11.WsSoapHeader: a soap:header of a binding operation's input or output.
package com.tibco.xml.ws.wsdl.ext.soap11;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.ws.wsdl.build.WsMutableExtensionElement;
import com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry;

public class WsSoapHeader extends WsMutableExtensionElement {
    private ExpandedName mMessage;
    private String mPart;
    private WsSoapUse mUse;
    private String mNamespace;

    public WsSoapHeader() {
        super(new ExpandedName(WsExtensionsRegistry.SOAP_NAMESPACE, "header"), null);
    }

    public ExpandedName getMessage() {
        return mMessage;
    }

    public void setMessage(ExpandedName message) {
        mMessage = message;
    }

    public String getPart() {
        return mPart;
    }

    public void setPart(String part) {
        mPart = part;
    }

    public WsSoapUse getUse() {
        return mUse;
    }

    public void setUse(WsSoapUse use) {
        mUse = use;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }
}
