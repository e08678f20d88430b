// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableMessage: an editable wsdl:message.
package com.tibco.xml.ws.wsdl.build;

import com.tibco.xml.ws.wsdl.WsMessage;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WsMutableMessage extends WsComponentBase implements WsMessage {
    private final List mParts = new ArrayList();

    public WsMutableMessage(WsMutableWsdl wsdl, String name) {
        super(wsdl, name);
    }

    public int getComponentType() {
        return MESSAGE;
    }

    public void addPart(WsMutableMessagePart part) {
        mParts.add(part);
    }

    public Iterator getMessageParts() {
        return mParts.iterator();
    }
}
