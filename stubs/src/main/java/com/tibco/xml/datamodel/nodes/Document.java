// Stand-in for the maker's XML library class: the document node at the root of an in-memory tree.
package com.tibco.xml.datamodel.nodes;

import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.data.primitive.ExpandedName;

import java.util.Iterator;

public class Document extends XiNodeBase {
    private String mSystemId;

    public Document() {
        super(null, null);
    }

    public XmlNodeKind getNodeKind() {
        return XmlNodeKind.DOCUMENT;
    }

    protected boolean canHaveChildren() {
        return true;
    }

    public Document(String systemId) {
        super(null, null);
        mSystemId = systemId;
    }

    protected XiNodeBase shallowCopy() {
        Document d = new Document();
        d.mSystemId = mSystemId;
        return d;
    }

    public String getSystemId() {
        return mSystemId;
    }

    public void setSystemId(String systemId) {
        mSystemId = systemId;
    }

    /** The first element child, the document element. */
    public Element getDocumentElement() {
        for (XiNodeBase c = mFirst; c != null; c = c.mNext) {
            if (c instanceof Element) {
                return (Element) c;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public Iterator<Element> getChildren() {
        return super.getChildren();
    }

    @SuppressWarnings("unchecked")
    public Iterator<Element> getChildren(ExpandedName name) {
        return super.getChildren(name);
    }
}
