// Stand-in for the maker's XML library class: the root of a binding tree, viewable as an XML tree.
package com.tibco.xml.xdata.bind;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;

public class TemplateBinding extends Binding {
    private static final ExpandedName TEMPLATE = new ExpandedName("http://www.w3.org/1999/XSL/Transform", "template");

    public ExpandedName getName() {
        return TEMPLATE;
    }

    /** The bindings as elements: the template and below it each element binding by its name. */
    public XiNode asXiNode() {
        XiNode root = XiFactoryFactory.newInstance().createElement(TEMPLATE);
        append(root, this);
        return root;
    }

    private static void append(XiNode node, Binding b) {
        for (int i = 0; i < b.getChildCount(); i++) {
            Binding c = b.getChild(i);
            append(node.appendElement(c.getName()), c);
        }
    }
}
