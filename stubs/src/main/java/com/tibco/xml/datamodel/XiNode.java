// Stand-in for the maker's XML library class: a node of the in-memory XML tree.
package com.tibco.xml.datamodel;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValue;
import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.data.primitive.XmlTypedValue;

import com.tibco.xml.serialization.XmlContentSerializer;

import java.util.Iterator;

import org.xml.sax.SAXException;

public interface XiNode {
    XmlNodeKind getNodeKind();

    ExpandedName getName();

    XiNode getParentNode();

    XiNode getRootNode();

    XiNode getFirstChild();

    XiNode getNextSibling();

    boolean hasNextSibling();

    boolean hasChildNodes();

    Iterator getChildren();

    Iterator getChildren(ExpandedName name);

    XiNode getAttribute(ExpandedName name);

    Iterator getAttributes();

    void setAttributeStringValue(ExpandedName name, String value);

    void removeAttribute(ExpandedName name);

    String getStringValue();

    void setStringValue(String value);

    XmlAtomicValue getAtomicValue();

    XmlTypedValue getTypedValue();

    void setTypedValue(XmlTypedValue value);

    /** Adds (or replaces) an attribute node. */
    void setAttribute(XiNode attribute);

    /** This node and every node below it, in document order; attributes are not included. */
    Iterator getDescendantOrSelfAxis();

    XiNode appendElement(ExpandedName name);

    XiNode appendElement(ExpandedName name, String value);

    XiNode appendText(String text);

    XiNode appendChild(XiNode child);

    XiNode insertBefore(XiNode child, XiNode before);

    XiNode removeChild(XiNode child);

    XiNode copy();

    void setNamespace(String prefix, String namespaceURI);

    /** Declares a namespace node's prefix (its local name) for its namespace (its value). */
    void setNamespace(XiNode namespace);

    String getPrefixForNamespaceURI(String namespaceURI);


    /** Sends this node and what it holds, as events, to the handler. */
    void serialize(XmlContentSerializer handler) throws SAXException;
}
