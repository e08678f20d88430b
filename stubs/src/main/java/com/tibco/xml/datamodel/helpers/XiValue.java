// Stand-in for the maker's XML library class: reads a node's value as a Java type.
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.datamodel.XiNode;

public final class XiValue {
    private XiValue() {
    }

    /** The node's base64 content decoded. */
    public static byte[] getBytesBase64(XiNode node) {
        return node == null ? null : node.getAtomicValue().castAsBase64Binary();
    }
}
