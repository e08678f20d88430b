// Stand-in for the maker's XML library class: the kinds of node in an XML tree.
package com.tibco.xml.data.primitive;

public final class XmlNodeKind {
    public static final XmlNodeKind DOCUMENT = new XmlNodeKind("document");
    public static final XmlNodeKind ELEMENT = new XmlNodeKind("element");
    public static final XmlNodeKind ATTRIBUTE = new XmlNodeKind("attribute");
    public static final XmlNodeKind TEXT = new XmlNodeKind("text");
    public static final XmlNodeKind COMMENT = new XmlNodeKind("comment");
    public static final XmlNodeKind PROCESSING_INSTRUCTION = new XmlNodeKind("processing-instruction");
    public static final XmlNodeKind NAMESPACE = new XmlNodeKind("namespace");

    private final String mName;

    private XmlNodeKind(String name) {
        mName = name;
    }

    public String toString() {
        return mName;
    }
}
