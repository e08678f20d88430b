// Stand-in for the maker's XML library class: element-level edits of an in-memory tree.
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.XiNodeBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class XiElement {
    private XiElement() {
    }

    /** Moves the namespace declarations, attributes and children of one element onto another. */
    public static void moveContent(XiNode from, XiNode to) {
        if (from instanceof XiNodeBase && to instanceof XiNodeBase) {
            for (Map.Entry<String, String> e : ((XiNodeBase) from).getDeclaredNamespaces().entrySet()) {
                if (((XiNodeBase) to).getNamespaceURIForPrefix(e.getKey()) == null) {
                    to.setNamespace(e.getKey(), e.getValue());
                }
            }
        }
        List<XiNode> atts = new ArrayList<XiNode>();
        for (Iterator it = from.getAttributes(); it.hasNext();) {
            atts.add((XiNode) it.next());
        }
        for (XiNode a : atts) {
            to.appendChild(a);
        }
        XiNode c = from.getFirstChild();
        while (c != null) {
            XiNode next = c.getNextSibling();
            to.appendChild(c);
            c = next;
        }
    }
}
