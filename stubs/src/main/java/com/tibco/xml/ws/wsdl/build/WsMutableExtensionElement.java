// Stand-in for the maker's XML library class com.tibco.xml.ws.wsdl.build.WsMutableExtensionElement: an element of another namespace inside a WSDL component.
package com.tibco.xml.ws.wsdl.build;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;

public class WsMutableExtensionElement {
    private final ExpandedName mName;
    private final XiNode mNode;
    private final org.w3c.dom.Element mDom;

    public WsMutableExtensionElement(ExpandedName name, XiNode node) {
        mName = name;
        mNode = node;
        mDom = null;
    }

    /** An extension element read from a document. */
    public WsMutableExtensionElement(org.w3c.dom.Element dom) {
        mName = new ExpandedName(dom.getNamespaceURI(), dom.getLocalName());
        mNode = null;
        mDom = dom;
    }

    public ExpandedName getElementName() {
        return mName;
    }

    /** The element's content as built, or null when read from a document. */
    public XiNode getNode() {
        return mNode;
    }

    /** The element as read from a document, or null when built. */
    public org.w3c.dom.Element getDomElement() {
        return mDom;
    }
}
