// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableMessagePart: an editable message part.
package com.tibco.xml.ws.wsdl.build;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.ws.wsdl.WsMessagePart;
import com.tibco.xml.ws.wsdl.impl.WsComponentBase;

public class WsMutableMessagePart extends WsComponentBase implements WsMessagePart {
    private ExpandedName mElement;
    private ExpandedName mType;

    public WsMutableMessagePart(WsMutableWsdl wsdl, String name) {
        super(wsdl, name);
    }

    public void setElement(ExpandedName element) {
        mElement = element;
        mType = null;
    }

    public ExpandedName getElementName() {
        return mElement;
    }

    public void setType(ExpandedName type) {
        mType = type;
        mElement = null;
    }

    public ExpandedName getTypeName() {
        return mType;
    }

    public SmElement getElement() {
        return mElement == null ? null : (SmElement) mWsdl.findSchemaComponent(SmComponent.ELEMENT, mElement);
    }
}
