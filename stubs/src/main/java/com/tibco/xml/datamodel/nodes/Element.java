// Stand-in for the maker's XML library class: an element node of the in-memory tree.
package com.tibco.xml.datamodel.nodes;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.schema.SmType;

import java.util.Iterator;

public class Element extends XiNodeBase {
    private SmType mType;

    public Element(ExpandedName name) {
        super(name, null);
    }

    public XmlNodeKind getNodeKind() {
        return XmlNodeKind.ELEMENT;
    }

    protected boolean canHaveChildren() {
        return true;
    }

    protected XiNodeBase shallowCopy() {
        return new Element(mName);
    }

    /** The schema type this element was validated against; null when it was not. */
    public SmType getType() {
        return mType;
    }

    public void setType(SmType type) {
        mType = type;
    }

    @SuppressWarnings("unchecked")
    public Iterator<Element> getChildren() {
        return super.getChildren();
    }

    @SuppressWarnings("unchecked")
    public Iterator<Element> getChildren(ExpandedName name) {
        return super.getChildren(name);
    }
}
