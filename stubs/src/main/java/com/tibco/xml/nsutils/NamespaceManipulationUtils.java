// Stand-in for the maker's XML library class: namespace edits over a whole XML tree.
package com.tibco.xml.nsutils;

import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.xdata.bind.BindingNodePrefixRenamer;

public final class NamespaceManipulationUtils {
    private NamespaceManipulationUtils() {
    }

    /** Has the renamer rewrite the prefix in the node and every node below it. */
    public static void renamePrefixUsages(XiNode node, BindingNodePrefixRenamer renamer, String oldPrefix, String newPrefix) {
        if (node == null) {
            return;
        }
        renamer.renamePrefix(node, oldPrefix, newPrefix);
        for (XiNode c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            renamePrefixUsages(c, renamer, oldPrefix, newPrefix);
        }
    }
}
