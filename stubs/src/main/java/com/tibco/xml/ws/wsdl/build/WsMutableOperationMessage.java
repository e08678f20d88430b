// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableOperationMessage: an editable input, output or fault of an operation.
package com.tibco.xml.ws.wsdl.build;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.ws.wsdl.WsMessage;
import com.tibco.xml.ws.wsdl.WsMessageKind;
import com.tibco.xml.ws.wsdl.WsOperationMessage;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

public class WsMutableOperationMessage extends WsComponentBase implements WsOperationMessage {
    private final WsMessageKind mKind;
    private ExpandedName mMessage;

    public WsMutableOperationMessage(WsMutableWsdl wsdl, String name, WsMessageKind kind) {
        super(wsdl, name);
        mKind = kind;
    }

    public WsMessageKind getKind() {
        return mKind;
    }

    public void setMessage(ExpandedName message) {
        mMessage = message;
    }

    public ExpandedName getMessageName() {
        return mMessage;
    }

    public WsMessage getMessage() {
        return mMessage == null ? null : mWsdl.getMessage(mMessage);
    }
}
