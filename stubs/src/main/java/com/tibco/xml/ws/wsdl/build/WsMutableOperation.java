// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableOperation: an editable operation of a port type.
package com.tibco.xml.ws.wsdl.build;

import com.tibco.xml.ws.wsdl.WsMessageKind;
import com.tibco.xml.ws.wsdl.WsOperation;
import com.tibco.xml.ws.wsdl.WsOperationMessage;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WsMutableOperation extends WsComponentBase implements WsOperation {
    private final List mMessages = new ArrayList();

    public WsMutableOperation(WsMutableWsdl wsdl, String name) {
        super(wsdl, name);
    }

    public void addMessage(WsMutableOperationMessage message) {
        mMessages.add(message);
    }

    public Iterator getOperationMessages() {
        return mMessages.iterator();
    }

    public WsOperationMessage[] getMessages(WsMessageKind kind) {
        List out = new ArrayList();
        for (Iterator it = mMessages.iterator(); it.hasNext();) {
            WsOperationMessage m = (WsOperationMessage) it.next();
            if (m.getKind() == kind) {
                out.add(m);
            }
        }
        return (WsOperationMessage[]) out.toArray(new WsOperationMessage[out.size()]);
    }
}
