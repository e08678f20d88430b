// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutablePort: an editable port of a service.
package com.tibco.xml.ws.wsdl.build;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.ws.wsdl.WsBinding;
import com.tibco.xml.ws.wsdl.WsPort;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

public class WsMutablePort extends WsComponentBase implements WsPort {
    private ExpandedName mBinding;

    public WsMutablePort(WsMutableWsdl wsdl, String name) {
        super(wsdl, name);
    }

    public void setBinding(ExpandedName binding) {
        mBinding = binding;
    }

    public ExpandedName getBindingName() {
        return mBinding;
    }

    public WsBinding getBinding() {
        return mBinding == null ? null : mWsdl.getBinding(mBinding);
    }
}
