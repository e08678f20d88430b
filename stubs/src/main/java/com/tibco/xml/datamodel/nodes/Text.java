// Stand-in for the maker's XML library: a text node of the in-memory tree.
package com.tibco.xml.datamodel.nodes;

import com.tibco.xml.data.primitive.XmlNodeKind;

public class Text extends XiNodeBase {
    public Text(String text) {
        super(null, text == null ? "" : text);
    }

    public XmlNodeKind getNodeKind() {
        return XmlNodeKind.TEXT;
    }

    protected XiNodeBase shallowCopy() {
        return new Text(mValue);
    }
}
