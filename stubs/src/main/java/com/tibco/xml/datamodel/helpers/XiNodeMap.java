// Stand-in for the maker's XML library class: reads an element's children as a map keyed by local name.
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.datamodel.XiNode;

public class XiNodeMap {
    private final XiNode mBase;

    public XiNodeMap(XiNode base) {
        mBase = base;
    }

    /**
     * The first element child whose local name is the key ("a/b" goes down a path): the node when it
     * holds elements, else its string value; null when there is none.
     */
    public Object get(String key) {
        XiNode n = mBase;
        for (String part : key.split("/")) {
            XiNode found = null;
            for (XiNode c = n == null ? null : n.getFirstChild(); c != null && found == null; c = c.getNextSibling()) {
                if (c.getNodeKind() == XmlNodeKind.ELEMENT && part.equals(c.getName().getLocalName())) {
                    found = c;
                }
            }
            n = found;
        }
        if (n == null) {
            return null;
        }
        return XiChild.getFirstChild(n) != null ? (Object) n : n.getStringValue();
    }
}
