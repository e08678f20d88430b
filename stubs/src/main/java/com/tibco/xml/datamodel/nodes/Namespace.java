// Stand-in for the maker's XML library: a namespace node (prefix as local name, namespace as value).
package com.tibco.xml.datamodel.nodes;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlNodeKind;

public class Namespace extends XiNodeBase {
    public Namespace(String prefix, String namespaceURI) {
        super(new ExpandedName(null, prefix == null ? "" : prefix), namespaceURI == null ? "" : namespaceURI);
    }

    public XmlNodeKind getNodeKind() {
        return XmlNodeKind.NAMESPACE;
    }

    protected XiNodeBase shallowCopy() {
        return new Namespace(mName.getLocalName(), mValue);
    }
}
