// Stand-in for the maker's XML library: the shared tree logic of the in-memory nodes.
package com.tibco.xml.datamodel.nodes;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValue;
import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.data.primitive.values.XmlUntypedAtomicValue;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.SmAttribute;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.serialization.XmlContentSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.xml.sax.SAXException;

public abstract class XiNodeBase implements XiNode {
    protected ExpandedName mName;
    protected String mValue;
    protected XmlTypedValue mTypedValue;
    private Object mDeclaration;
    XiNodeBase mParent;
    XiNodeBase mFirst;
    XiNodeBase mLast;
    XiNodeBase mNext;
    XiNodeBase mPrev;
    private List<Attribute> mAttributes;
    private Map<String, String> mNamespaces;

    protected XiNodeBase(ExpandedName name, String value) {
        mName = name;
        mValue = value;
    }

    public abstract XmlNodeKind getNodeKind();

    protected abstract XiNodeBase shallowCopy();

    protected boolean canHaveChildren() {
        return false;
    }

    public ExpandedName getName() {
        return mName;
    }

    public XiNode getParentNode() {
        return mParent;
    }

    public XiNode getRootNode() {
        XiNodeBase n = this;
        while (n.mParent != null) {
            n = n.mParent;
        }
        return n;
    }

    public XiNode getFirstChild() {
        return mFirst;
    }

    public XiNode getNextSibling() {
        return mNext;
    }

    public boolean hasNextSibling() {
        return mNext != null;
    }

    public boolean hasChildNodes() {
        return mFirst != null;
    }

    public Iterator getChildren() {
        return new ChildIterator(mFirst, null);
    }

    public Iterator getChildren(ExpandedName name) {
        return new ChildIterator(mFirst, name);
    }

    public XiNode getAttribute(ExpandedName name) {
        if (mAttributes != null) {
            for (Attribute a : mAttributes) {
                if (a.mName.equals(name)) {
                    return a;
                }
            }
        }
        return null;
    }

    public Iterator getAttributes() {
        return mAttributes == null ? Collections.emptyIterator() : new ArrayList<XiNode>(mAttributes).iterator();
    }

    public void setAttributeStringValue(ExpandedName name, String value) {
        Attribute a = (Attribute) getAttribute(name);
        if (value == null) {
            if (a != null) {
                removeAttributeNode(a);
            }
        } else if (a != null) {
            a.setStringValue(value);
        } else {
            addAttribute(new Attribute(name, value));
        }
    }

    public void removeAttribute(ExpandedName name) {
        XiNode a = getAttribute(name);
        if (a != null) {
            removeAttributeNode((Attribute) a);
        }
    }

    void addAttribute(Attribute a) {
        if (mAttributes == null) {
            mAttributes = new ArrayList<Attribute>();
        }
        XiNode old = getAttribute(a.mName);
        if (old != null) {
            removeAttributeNode((Attribute) old);
        }
        a.detach();
        a.mParent = this;
        mAttributes.add(a);
    }

    void removeAttributeNode(Attribute a) {
        mAttributes.remove(a);
        a.mParent = null;
    }

    public String getStringValue() {
        if (!canHaveChildren()) {
            return mTypedValue != null && mValue == null ? mTypedValue.getSerializedForm(null) : mValue;
        }
        if (mFirst == null && mTypedValue != null) {
            return mTypedValue.getSerializedForm(null);
        }
        StringBuilder sb = new StringBuilder();
        appendText(this, sb);
        return sb.toString();
    }

    private static void appendText(XiNodeBase n, StringBuilder sb) {
        for (XiNodeBase c = n.mFirst; c != null; c = c.mNext) {
            if (c.getNodeKind() == XmlNodeKind.TEXT) {
                sb.append(c.mValue);
            } else if (c.getNodeKind() == XmlNodeKind.ELEMENT) {
                appendText(c, sb);
            }
        }
    }

    public void setStringValue(String value) {
        mTypedValue = null;
        if (!canHaveChildren()) {
            mValue = value;
            return;
        }
        while (mFirst != null) {
            removeChild(mFirst);
        }
        if (value != null && value.length() > 0) {
            appendText(value);
        }
    }

    public XmlAtomicValue getAtomicValue() {
        if (mTypedValue != null && !mTypedValue.isEmpty()) {
            return mTypedValue.getAtom(0);
        }
        return new XmlUntypedAtomicValue(getStringValue());
    }

    public XmlTypedValue getTypedValue() {
        return mTypedValue != null ? mTypedValue : new XmlUntypedAtomicValue(getStringValue());
    }

    public void setTypedValue(XmlTypedValue value) {
        if (canHaveChildren()) {
            while (mFirst != null) {
                removeChild(mFirst);
            }
            if (value != null) {
                appendChild(new Text(value.getSerializedForm(null)));
            }
        } else {
            mValue = value == null ? null : value.getSerializedForm(null);
        }
        mTypedValue = value;
    }

    public void setAttribute(XiNode attribute) {
        addAttribute((Attribute) attribute);
    }

    public Iterator getDescendantOrSelfAxis() {
        List<XiNode> l = new ArrayList<XiNode>();
        collect(this, l);
        return l.iterator();
    }

    private static void collect(XiNodeBase n, List<XiNode> l) {
        l.add(n);
        for (XiNodeBase c = n.mFirst; c != null; c = c.mNext) {
            collect(c, l);
        }
    }

    /** The schema declaration this node was validated against; null when it was not. */
    public Object getDeclaration() {
        return mDeclaration;
    }

    public void setDeclaration(Object declaration) {
        mDeclaration = declaration;
    }

    public XiNode appendElement(ExpandedName name) {
        return appendChild(new Element(name));
    }

    public XiNode appendElement(ExpandedName name, String value) {
        XiNode e = appendChild(new Element(name));
        if (value != null) {
            e.appendText(value);
        }
        return e;
    }

    public XiNode appendText(String text) {
        return appendChild(new Text(text));
    }

    public XiNode appendChild(XiNode child) {
        return insertBefore(child, null);
    }

    public XiNode insertBefore(XiNode child, XiNode before) {
        XiNodeBase c = (XiNodeBase) child;
        if (c instanceof Attribute) {
            addAttribute((Attribute) c);
            return c;
        }
        if (c instanceof Namespace) {
            setNamespace(c.mName.getLocalName(), c.mValue);
            return c;
        }
        if (c instanceof Document) {
            // a document's content moves over, as a fragment's would
            XiNodeBase k = c.mFirst;
            XiNode last = null;
            while (k != null) {
                XiNodeBase next = k.mNext;
                last = insertBefore(k, before);
                k = next;
            }
            return last;
        }
        if (!canHaveChildren()) {
            throw new IllegalStateException("A " + getNodeKind() + " node cannot hold children");
        }
        if (before != null && ((XiNodeBase) before).mParent != this) {
            throw new IllegalArgumentException("The reference node is not a child of this node");
        }
        if (c == before) {
            return c;
        }
        for (XiNodeBase p = this; p != null; p = p.mParent) {
            if (p == c) {
                throw new IllegalArgumentException("A node cannot hold its own ancestor");
            }
        }
        if (c.mParent != null && c instanceof Element && c.getRootNode() != getRootNode()) {
            // moving into another tree: keep the declarations the node relied on where it was
            for (Map.Entry<String, String> e : c.getInScopeNamespaces().entrySet()) {
                if (!c.getDeclaredNamespaces().containsKey(e.getKey())) {
                    c.setNamespace(e.getKey(), e.getValue());
                }
            }
        }
        c.detach();
        XiNodeBase b = (XiNodeBase) before;
        c.mParent = this;
        if (b == null) {
            c.mPrev = mLast;
            if (mLast != null) {
                mLast.mNext = c;
            } else {
                mFirst = c;
            }
            mLast = c;
        } else {
            c.mNext = b;
            c.mPrev = b.mPrev;
            if (b.mPrev != null) {
                b.mPrev.mNext = c;
            } else {
                mFirst = c;
            }
            b.mPrev = c;
        }
        mTypedValue = null;
        return c;
    }

    public XiNode removeChild(XiNode child) {
        XiNodeBase c = (XiNodeBase) child;
        if (c == null) {
            return null;
        }
        if (c instanceof Attribute) {
            if (c.mParent == this) {
                removeAttributeNode((Attribute) c);
            }
            return c;
        }
        if (c.mParent != this) {
            throw new IllegalArgumentException("Not a child of this node");
        }
        c.detach();
        return c;
    }

    void detach() {
        if (mParent == null) {
            return;
        }
        if (this instanceof Attribute) {
            mParent.removeAttributeNode((Attribute) this);
            return;
        }
        if (mPrev != null) {
            mPrev.mNext = mNext;
        } else {
            mParent.mFirst = mNext;
        }
        if (mNext != null) {
            mNext.mPrev = mPrev;
        } else {
            mParent.mLast = mPrev;
        }
        mParent = null;
        mNext = null;
        mPrev = null;
    }

    public XiNode copy() {
        XiNodeBase n = shallowCopy();
        n.mTypedValue = mTypedValue;
        if (mNamespaces != null) {
            n.mNamespaces = new LinkedHashMap<String, String>(mNamespaces);
        }
        if (mAttributes != null) {
            for (Attribute a : mAttributes) {
                n.addAttribute((Attribute) a.copy());
            }
        }
        for (XiNodeBase c = mFirst; c != null; c = c.mNext) {
            n.insertBefore(c.copy(), null);
        }
        n.mTypedValue = mTypedValue;
        return n;
    }

    public void setNamespace(String prefix, String namespaceURI) {
        if (mNamespaces == null) {
            mNamespaces = new LinkedHashMap<String, String>();
        }
        prefix = prefix == null ? "" : prefix;
        if (namespaceURI == null) {
            mNamespaces.remove(prefix);
        } else {
            mNamespaces.put(prefix, namespaceURI);
        }
    }

    public void setNamespace(XiNode namespace) {
        setNamespace(namespace.getName().getLocalName(), namespace.getStringValue());
    }

    /** The declarations made on this node alone, prefix ("" for the default) to namespace. */
    public Map<String, String> getDeclaredNamespaces() {
        return mNamespaces == null ? Collections.<String, String>emptyMap() : mNamespaces;
    }

    public String getNamespaceURIForPrefix(String prefix) {
        prefix = prefix == null ? "" : prefix;
        if ("xml".equals(prefix)) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        for (XiNodeBase n = this; n != null; n = n.mParent) {
            if (n.mNamespaces != null && n.mNamespaces.containsKey(prefix)) {
                String uri = n.mNamespaces.get(prefix);
                return uri.length() == 0 ? null : uri;
            }
        }
        return null;
    }

    public String getPrefixForNamespaceURI(String namespaceURI) {
        if (namespaceURI == null) {
            return null;
        }
        for (XiNodeBase n = this; n != null; n = n.mParent) {
            if (n.mNamespaces != null) {
                for (Map.Entry<String, String> e : n.mNamespaces.entrySet()) {
                    if (namespaceURI.equals(e.getValue()) && namespaceURI.equals(getNamespaceURIForPrefix(e.getKey()))) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    public void serialize(XmlContentSerializer handler) throws SAXException {
        XmlNodeKind kind = getNodeKind();
        if (kind == XmlNodeKind.DOCUMENT) {
            handler.startDocument();
            for (XiNodeBase c = mFirst; c != null; c = c.mNext) {
                c.serialize(handler);
            }
            handler.endDocument();
        } else if (kind == XmlNodeKind.ELEMENT) {
            // a detached element carries the declarations in scope where it was cut from
            Map<String, String> decls = mParent == null ? getInScopeNamespaces() : getDeclaredNamespaces();
            for (Map.Entry<String, String> e : decls.entrySet()) {
                handler.prefixMapping(e.getKey(), e.getValue());
            }
            SmElement decl = mDeclaration instanceof SmElement ? (SmElement) mDeclaration : null;
            SmType type = this instanceof Element ? ((Element) this).getType() : null;
            handler.startElement(mName, decl, type);
            if (mAttributes != null) {
                for (Attribute a : mAttributes) {
                    a.serialize(handler);
                }
            }
            if (mFirst == null && mTypedValue != null) {
                handler.text(mTypedValue, false);
            }
            for (XiNodeBase c = mFirst; c != null; c = c.mNext) {
                c.serialize(handler);
            }
            handler.endElement(mName, decl, type);
        } else if (kind == XmlNodeKind.ATTRIBUTE) {
            if (mTypedValue != null) {
                handler.attribute(mName, mTypedValue, attributeDeclaration());
            } else {
                handler.attribute(mName, mValue, attributeDeclaration());
            }
        } else if (kind == XmlNodeKind.TEXT) {
            if (mParent != null && mParent.mTypedValue != null && mParent.mFirst == this && mNext == null) {
                handler.text(mParent.mTypedValue, false);
            } else {
                handler.text(new XmlUntypedAtomicValue(mValue), false);
            }
        } else if (kind == XmlNodeKind.COMMENT) {
            handler.comment(mValue);
        } else if (kind == XmlNodeKind.PROCESSING_INSTRUCTION) {
            handler.processingInstruction(mName.getLocalName(), mValue);
        }
    }

    private SmAttribute attributeDeclaration() {
        return mDeclaration instanceof SmAttribute ? (SmAttribute) mDeclaration : null;
    }

    /** Every declaration in scope here, nearest first winning. */
    public Map<String, String> getInScopeNamespaces() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (XiNodeBase n = this; n != null; n = n.mParent) {
            if (n.mNamespaces != null) {
                for (Map.Entry<String, String> e : n.mNamespaces.entrySet()) {
                    if (!m.containsKey(e.getKey())) {
                        m.put(e.getKey(), e.getValue());
                    }
                }
            }
        }
        return m;
    }

    public String toString() {
        return getNodeKind() + (mName == null ? "" : " " + mName) + (mValue == null ? "" : " \"" + mValue + "\"");
    }

    private static final class ChildIterator implements Iterator {
        private XiNodeBase mNextNode;
        private final ExpandedName mFilter;

        ChildIterator(XiNodeBase first, ExpandedName filter) {
            mFilter = filter;
            mNextNode = skip(first);
        }

        private XiNodeBase skip(XiNodeBase n) {
            while (mFilter != null && n != null && !(n.getNodeKind() == XmlNodeKind.ELEMENT && mFilter.equals(n.mName))) {
                n = n.mNext;
            }
            return n;
        }

        public boolean hasNext() {
            return mNextNode != null;
        }

        public Object next() {
            if (mNextNode == null) {
                throw new NoSuchElementException();
            }
            XiNodeBase n = mNextNode;
            mNextNode = skip(n.mNext);
            return n;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
