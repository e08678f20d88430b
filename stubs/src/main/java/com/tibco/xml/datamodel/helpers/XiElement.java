// Stand-in for the maker's XML library class: element-level edits of an in-memory tree.
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.datamodel.XiNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class XiElement {
    private XiElement() {
    }

    /** Moves the namespace declarations, attributes and children of one element onto another. */
    public static void moveContent(XiNode from, XiNode to) {
        for (Iterator it = from.getNamespaces(); it.hasNext();) {
            XiNode ns = (XiNode) it.next();
            if (to.getNamespaceURIForPrefix(ns.getName().getLocalName()) == null) {
                to.setNamespace(ns.getName().getLocalName(), ns.getStringValue());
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
