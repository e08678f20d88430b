// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableBinding: an editable wsdl:binding.
package com.tibco.xml.ws.wsdl.build;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.ws.wsdl.WsBinding;
import com.tibco.xml.ws.wsdl.WsOperationReference;
import com.tibco.xml.ws.wsdl.WsPortType;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WsMutableBinding extends WsComponentBase implements WsBinding {
    private ExpandedName mPortType;
    private final Map mOperations = new LinkedHashMap();

    public WsMutableBinding(WsMutableWsdl wsdl, String name) {
        super(wsdl, name);
    }

    public int getComponentType() {
        return BINDING;
    }

    public void setPortType(ExpandedName portType) {
        mPortType = portType;
    }

    public ExpandedName getPortTypeName() {
        return mPortType;
    }

    public WsPortType getPortType() {
        return mPortType == null ? null : mWsdl.getPortType(mPortType);
    }

    public void addOperation(WsMutableOperationReference operation) {
        mOperations.put(operation.getLocalName(), operation);
    }

    public Iterator getOperations() {
        return mOperations.values().iterator();
    }

    public WsOperationReference getOperation(String name) {
        return (WsOperationReference) mOperations.get(name);
    }
}
