// Stand-in for the maker's XML library class: cuts a piece out of a tree so it can go into another.
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.XiNodeBase;

import java.util.Map;

public final class XiFragment {
    private XiFragment() {
    }

    /**
     * Detaches the node from its parent and returns it; for a document, its document element (or
     * the document itself when it has no element, as appending a document moves its content).
     * The namespace declarations in scope at the cut are kept on the detached element.
     */
    public static XiNode cutFragment(XiNode node) {
        if (node == null) {
            return null;
        }
        if (node.getNodeKind() == XmlNodeKind.DOCUMENT) {
            XiNode e = XiChild.getFirstChild(node);
            return e == null ? node : cutFragment(e);
        }
        XiNode parent = node.getParentNode();
        if (parent != null) {
            if (node instanceof XiNodeBase) {
                for (Map.Entry<String, String> e : ((XiNodeBase) node).getInScopeNamespaces().entrySet()) {
                    node.setNamespace(e.getKey(), e.getValue());
                }
            }
            parent.removeChild(node);
        }
        return node;
    }
}
