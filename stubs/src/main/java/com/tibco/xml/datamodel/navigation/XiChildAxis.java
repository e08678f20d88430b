// Stand-in for the maker's XML library class: the XPath child axis over an in-memory tree.
package com.tibco.xml.datamodel.navigation;

import com.tibco.xml.datamodel.XiNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XiChildAxis {
    private static final XiChildAxis sInstance = new XiChildAxis();

    protected XiChildAxis() {
    }

    public static XiChildAxis getInstance() {
        return sInstance;
    }

    /** The children of the node, taken at the call, so they may be removed while iterating. */
    public Iterator iterator(XiNode node) {
        List<XiNode> l = new ArrayList<XiNode>();
        for (XiNode c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            l.add(c);
        }
        return l.iterator();
    }
}
