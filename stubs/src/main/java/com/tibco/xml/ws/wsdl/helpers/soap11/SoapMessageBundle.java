// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.helpers.soap11.SoapMessageBundle: the SOAP parts of a binding operation's input or output.
package com.tibco.xml.ws.wsdl.helpers.soap11;

import com.tibco.xml.ws.wsdl.WsOperationMessageReference;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapBody;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapHeader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SoapMessageBundle {
    private final WsOperationMessageReference mMessage;

    public SoapMessageBundle(WsOperationMessageReference message) {
        mMessage = message;
    }

    public WsSoapBody getSoapBody() {
        return WsSoapBody.getFrom(mMessage);
    }

    /** The WsSoapHeaders in order. */
    public Iterator getSoapHeaders() {
        List out = new ArrayList();
        if (mMessage != null) {
            for (Iterator it = mMessage.getExtensionElements(); it.hasNext();) {
                Object e = it.next();
                if (e instanceof WsSoapHeader) {
                    out.add(e);
                }
            }
        }
        return out.iterator();
    }
}
