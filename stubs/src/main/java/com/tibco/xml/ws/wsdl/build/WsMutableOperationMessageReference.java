// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableOperationMessageReference: an editable input, output or fault of a binding operation.
package com.tibco.xml.ws.wsdl.build;

import com.tibco.xml.ws.wsdl.WsMessageKind;
import com.tibco.xml.ws.wsdl.WsOperationMessageReference;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

public class WsMutableOperationMessageReference extends WsComponentBase implements WsOperationMessageReference {
    private final WsMessageKind mKind;

    public WsMutableOperationMessageReference(WsMutableWsdl wsdl, String name, WsMessageKind kind) {
        super(wsdl, name);
        mKind = kind;
    }

    public WsMessageKind getKind() {
        return mKind;
    }
}
