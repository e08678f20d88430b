// Stand-in for the maker's XML library: a comment node of the in-memory tree.
package com.tibco.xml.datamodel.nodes;

import com.tibco.xml.data.primitive.XmlNodeKind;

public class Comment extends XiNodeBase {
    public Comment(String text) {
        super(null, text == null ? "" : text);
    }

    public XmlNodeKind getNodeKind() {
        return XmlNodeKind.COMMENT;
    }

    protected XiNodeBase shallowCopy() {
        return new Comment(mValue);
    }
}
