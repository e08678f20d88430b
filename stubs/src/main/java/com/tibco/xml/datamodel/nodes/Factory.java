// Stand-in for the maker's XML library class: the factory of the in-memory nodes.
package com.tibco.xml.datamodel.nodes;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

public class Factory extends XiFactory {
    private static final Factory sInstance = new Factory();

    public static Factory getInstance() {
        return sInstance;
    }

    public XiNode createDocument() {
        return new Document();
    }

    public XiNode createElement(ExpandedName name) {
        return new Element(name);
    }

    public XiNode createElement(ExpandedName name, String value) {
        XiNode e = new Element(name);
        if (value != null) {
            e.appendText(value);
        }
        return e;
    }

    public XiNode createAttribute(ExpandedName name, String value) {
        return new Attribute(name, value);
    }

    public XiNode createNamespace(String prefix, String namespaceURI) {
        return new Namespace(prefix, namespaceURI);
    }
}
