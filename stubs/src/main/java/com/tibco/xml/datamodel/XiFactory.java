// Stand-in for the maker's XML library class: creates the nodes of an in-memory XML tree.
package com.tibco.xml.datamodel;

import com.tibco.xml.data.primitive.ExpandedName;

public abstract class XiFactory {
    public abstract XiNode createDocument();

    public abstract XiNode createElement(ExpandedName name);

    public abstract XiNode createElement(ExpandedName name, String value);

    public abstract XiNode createAttribute(ExpandedName name, String value);

    public abstract XiNode createNamespace(String prefix, String namespaceURI);
}
