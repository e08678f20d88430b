// Stand-in for the maker's XML library class: renames a prefix where binding nodes use it (names and XPath text).
package com.tibco.xml.xdata.bind;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.data.primitive.XmlNodeKind;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindingNodePrefixRenamer {
    public static final BindingNodePrefixRenamer INSTANCE = new BindingNodePrefixRenamer();

    protected BindingNodePrefixRenamer() {
    }

    /** Rewrites "old:" to "new:" in the node's attribute values and in its text, where old is a whole prefix. */
    public void renamePrefix(XiNode node, String oldPrefix, String newPrefix) {
        if (oldPrefix == null || oldPrefix.length() == 0) {
            return;
        }
        Pattern p = Pattern.compile("(?<![\\w.\\-])" + Pattern.quote(oldPrefix) + ":(?=[A-Za-z_*])");
        String replacement = Matcher.quoteReplacement(newPrefix == null || newPrefix.length() == 0 ? "" : newPrefix + ":");
        if (node.getNodeKind() == XmlNodeKind.ELEMENT) {
            for (Iterator it = node.getAttributes(); it.hasNext();) {
                XiNode a = (XiNode) it.next();
                ExpandedName n = a.getName();
                String v = a.getStringValue();
                String nv = p.matcher(v).replaceAll(replacement);
                if (!nv.equals(v)) {
                    node.setAttributeStringValue(n, nv);
                }
            }
        } else if (node.getNodeKind() == XmlNodeKind.TEXT) {
            String v = node.getStringValue();
            String nv = p.matcher(v).replaceAll(replacement);
            if (!nv.equals(v)) {
                node.setStringValue(nv);
            }
        }
    }
}
