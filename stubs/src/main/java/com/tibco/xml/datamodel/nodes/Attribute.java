// Stand-in for the maker's XML library class: an attribute node of the in-memory tree.
package com.tibco.xml.datamodel.nodes;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.datamodel.XiNode;

public class Attribute extends XiNodeBase {
    public Attribute(ExpandedName name, String value) {
        super(name, value == null ? "" : value);
    }

    public XmlNodeKind getNodeKind() {
        return XmlNodeKind.ATTRIBUTE;
    }

    protected XiNodeBase shallowCopy() {
        return new Attribute(mName, mValue);
    }

    public XiNode getNextSibling() {
        return null;
    }
}
