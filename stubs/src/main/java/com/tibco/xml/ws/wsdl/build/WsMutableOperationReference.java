// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableOperationReference: an editable operation of a binding.
package com.tibco.xml.ws.wsdl.build;

import com.tibco.xml.ws.wsdl.WsBinding;
import com.tibco.xml.ws.wsdl.WsOperation;
import com.tibco.xml.ws.wsdl.WsOperationMessage;
import com.tibco.xml.ws.wsdl.WsOperationMessageReference;
import com.tibco.xml.ws.wsdl.WsPortType;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WsMutableOperationReference extends WsComponentBase implements com.tibco.xml.ws.wsdl.WsOperationReference {
    private final WsMutableBinding mBinding;
    private final List mMessages = new ArrayList();

    public WsMutableOperationReference(WsMutableBinding binding, String name) {
        super((WsMutableWsdl) binding.getWsdl(), name);
        mBinding = binding;
    }

    public WsBinding getBinding() {
        return mBinding;
    }

    public void addMessage(WsMutableOperationMessageReference message) {
        mMessages.add(message);
    }

    public Iterator getMessages() {
        return mMessages.iterator();
    }

    public WsOperationMessageReference getMessage(String name) {
        for (Iterator it = mMessages.iterator(); it.hasNext();) {
            WsOperationMessageReference r = (WsOperationMessageReference) it.next();
            if (name != null && name.equals(r.getLocalName())) {
                return r;
            }
        }
        WsPortType pt = mBinding.getPortType();
        WsOperation op = pt == null ? null : pt.getOperation(getLocalName());
        if (op != null) {
            for (Iterator it = op.getOperationMessages(); it.hasNext();) {
                WsOperationMessage m = (WsOperationMessage) it.next();
                if (name == null ? m.getLocalName() == null : name.equals(m.getLocalName())) {
                    for (Iterator r = mMessages.iterator(); r.hasNext();) {
                        WsOperationMessageReference ref = (WsOperationMessageReference) r.next();
                        if (ref.getKind() == m.getKind()) {
                            return ref;
                        }
                    }
                }
            }
        }
        return null;
    }
}
