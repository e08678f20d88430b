// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableService: an editable wsdl:service.
package com.tibco.xml.ws.wsdl.build;

import com.tibco.xml.ws.wsdl.WsService;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WsMutableService extends WsComponentBase implements WsService {
    private final List mPorts = new ArrayList();

    public WsMutableService(WsMutableWsdl wsdl, String name) {
        super(wsdl, name);
    }

    public int getComponentType() {
        return SERVICE;
    }

    public void addPort(WsMutablePort port) {
        mPorts.add(port);
    }

    public Iterator getPorts() {
        return mPorts.iterator();
    }
}
