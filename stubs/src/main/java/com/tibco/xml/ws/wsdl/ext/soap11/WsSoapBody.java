// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.ext.soap11.WsSoapBody: the soap:body of a binding operation's input or output.
package com.tibco.xml.ws.wsdl.ext.soap11;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.ws.wsdl.WsOperationMessageReference;
import com.tibco.xml.ws.wsdl.build.WsMutableExtensionElement;
import com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

public class WsSoapBody extends WsMutableExtensionElement {
    private String[] mParts;
    private WsSoapUse mUse;
    private String mNamespace;

    public WsSoapBody() {
        super(new ExpandedName(WsExtensionsRegistry.SOAP_NAMESPACE, "body"), null);
    }

    public static WsSoapBody getFrom(WsOperationMessageReference message) {
        return (WsSoapBody) WsComponentBase.findExtension(message, WsSoapBody.class);
    }

    /** The part names, or null for all parts. */
    public String[] getParts() {
        return mParts;
    }

    public void setParts(String[] parts) {
        mParts = parts;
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
