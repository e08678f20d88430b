// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutablePortType: an editable wsdl:portType.
package com.tibco.xml.ws.wsdl.build;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.ws.wsdl.WsOperation;
import com.tibco.xml.ws.wsdl.WsPortType;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WsMutablePortType extends WsComponentBase implements WsPortType {
    private final Map mOperations = new LinkedHashMap();

    public WsMutablePortType(WsMutableWsdl wsdl, String name) {
        super(wsdl, name);
    }

    public int getComponentType() {
        return PORT_TYPE;
    }

    public void addOperation(WsMutableOperation operation) {
        mOperations.put(operation.getLocalName(), operation);
    }

    public Iterator getOperations() {
        return mOperations.values().iterator();
    }

    public WsOperation getOperation(ExpandedName name) {
        return name == null ? null : getOperation(name.getLocalName());
    }

    public WsOperation getOperation(String name) {
        return (WsOperation) mOperations.get(name);
    }
}
