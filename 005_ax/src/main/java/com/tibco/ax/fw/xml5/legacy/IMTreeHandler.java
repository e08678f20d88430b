/*
 * Turns SAX parse events into a tree of AttributeNode objects and can turn such a tree back into a
 * DOM document. Each startElement creates a node from the element's name and attributes. It
 * attaches that node to the current node, pushes the parent on mStack, and makes the new node
 * current; endElement stores the element text as a "_CDATA" attribute and pops back to the parent.
 * Namespace URIs seen on elements are gathered by prefix and written as xmlns attributes on the
 * root node at endDocument. The static convert walk then maps "_CDATA" attributes to text nodes,
 * other attributes to DOM attributes, and child nodes to child elements.
 */
package com.tibco.ax.fw.xml5.legacy;

import com.tibco.ax.fw.xml5.XMLException;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

public class IMTreeHandler extends XmlHandlerBase {

    /**
     * Builds an empty handler. The tree is filled later through the SAX callbacks.
     */
    public IMTreeHandler() {
        mAttrs = null;
        mCurrentAttr = null;
        mStack = new Stack();
    }

    public IMTreeHandler( EntityResolver entityResolver,
                          InputSource inputSource,
                          String rootName,
                          String finalName,
                          String xsdDocName,
                          int xsdValidationType ) throws XMLException {
        this(entityResolver, inputSource, rootName, finalName, xsdDocName, xsdValidationType, false);
    }

    public IMTreeHandler( EntityResolver entityResolver,
                          InputSource inputSource,
                          String rootName,
                          String finalName,
                          String xsdDocName,
                          int xsdValidationType,
                          boolean isNSPrefixIgnored )
            throws XMLException {
        // Calls readXml immediately with the source, resolver and validation type, so construction
        // both configures the handler and processes the input; any XMLException propagates to the
        // caller.
        super(rootName, finalName);
        setXSDDocument(xsdDocName);
        mIsNSPrefixIgnored = isNSPrefixIgnored;

        readXml(inputSource, entityResolver, xsdValidationType);
    }

    protected void init() {
        // Resets the tree, the current node and the parent stack on top of the base class reset.
        super.init();
        mAttrs = null;
        mCurrentAttr = null;
        mStack = new Stack();
    }

    /**
     * Seeds the handler with an already built tree, so getOutputTree and makeXmlDocument can
     * serialize it without any parsing.
     */
    public IMTreeHandler( AttributeNode initAn, String final_name ) throws XMLException {
        super(initAn.getName(), final_name);
        mAttrs = initAn;
    }

    public AttributeNode getOutputTree() {
        return mAttrs;
    }

    public org.w3c.dom.Document makeXmlDocument() throws XMLException {
        // Needs mAttrs to be set. The tree's root node becomes the document element, and
        // everything below it is filled in by convert.
        org.w3c.dom.Document document = super.makeXmlDocument();
        AttributeNode an = mAttrs;
        org.w3c.dom.Element root = document.createElement(an.getName());
        document.appendChild(root);
        convert(document, root, an);
        return document;
    }

    private static void convert( org.w3c.dom.Document document, org.w3c.dom.Element root, AttributeNode currNode )
            throws XMLException {
        String name;
        String value;
        // Attributes are handled before child nodes, so any text from "_CDATA" comes ahead of the
        // child elements in the output. A null value becomes an empty string.
        for (int i = 0; i < currNode.getAttributeCount(); i++) {
            name = currNode.getAttribute(i).getName();
            Object v = currNode.getAttribute(i).getValue();

            value = "";
            if (v != null) {
                value = v.toString();
            }
            if (name.equals("_CDATA")) {
                root.appendChild(document.createTextNode(value));
            } else {
                root.setAttribute(name, value);
            }
        }

        for (int i = 0; i < currNode.getNodeCount(); i++) {
            AttributeNode an = currNode.getNode(i);
            org.w3c.dom.Element element = document.createElement(an.getName());
            root.appendChild(element);
            convert(document, element, an);
        }
    }

    public void startDocument() throws SAXException {
        // Namespace declarations from any previous document are discarded, so each parse collects
        // its own.
        m_namespaces.clear();
    }

    public void endDocument() throws SAXException {
        // adds the collected namespace declarations as xmlns attributes on the root
        if (m_namespaces.size() <= 0) {
            return;
        }

        // An empty prefix key yields a plain "xmlns" attribute. Other keys yield "xmlns:prefix".
        // Entries come out in HashMap order.
        java.util.Map.Entry ent;
        java.util.Iterator itr = m_namespaces.entrySet().iterator();
        String key;
        StringBuffer nms = new StringBuffer(128);
        while (itr.hasNext()) {
            ent = (java.util.Map.Entry)itr.next();
            key = (String)ent.getKey();

            nms.setLength(0);
            nms.append("xmlns");
            if (key != null && key.length() > 0) {
                nms.append(":");
                nms.append(key);
            }

            mAttrs.addAttribute(nms.toString(), ent.getValue());
        }
    }

    public void startElement( String namespaceURI, String localName, String qName, Attributes atts )
            throws SAXException {
        // The URI is stored under the prefix of qName, or under "" when there is none. A later
        // element using the same prefix overwrites the earlier URI.
        if (namespaceURI != null) {
            namespaceURI = namespaceURI.trim();
            if (namespaceURI.length() > 0) {
                String pfx = extractPrefix(qName);
                if (pfx != null) {
                    m_namespaces.put(pfx, namespaceURI);
                } else {
                    m_namespaces.put("", namespaceURI);
                }
            }
        }

        // The returned text is ignored here, unlike in endElement, where it becomes the element's
        // "_CDATA".
        getElementValueAndZero();
        String eleName = null;
        if (!mIsNSPrefixIgnored) {
            eleName = qName;
        } else {
            eleName = localName;
        }

        StringBuffer fullname = new StringBuffer();
        Object[] o = mStack.toArray();
        int s = o.length;

        // The bottom stack entry is the null pushed for the root and is skipped. Starting <c>
        // inside <a><b> prints "=> a.b.c".
        for (int i = 0; i < s; i++) {
            if (o[i] != null) {
                fullname.append(((AttributeNode)o[i]).getName() + ".");
            }
        }

        if (mCurrentAttr != null) {
            fullname.append(mCurrentAttr.getName() + ".");
        }

        fullname.append(eleName);

        System.out.println("=> " + fullname.toString());

        AttributeNode an = new AttributeNode(eleName);
        if (atts != null) {
            int cnt = atts.getLength();
            String name = null;
            for (int i = 0; i < cnt; i++) {
                if (!mIsNSPrefixIgnored) {
                    name = atts.getQName(i);
                } else {
                    name = atts.getLocalName(i);
                }

                // Attributes with null or empty names are dropped. Each name is wrapped in a Path
                // built with the separator characters "/" and "\".
                if (name != null && !name.equals("")) {
                    an.addAttribute(new Path(name, "/\\"), atts.getValue(i));
                }
            }
        }

        if (mCurrentAttr == null) {
            // With no current node this element is the root. It replaces mAttrs, so the tree holds
            // only the most recent root.
            mAttrs = an;

            // the root element must match the expected document type
            if (mDoctype != null) {
                // Only the part after the first ':' of mDoctype is compared. For example,
                // "ns:Order" must match localName "Order", and a value with no colon is compared
                // whole.
                String simpleName = mDoctype.substring(mDoctype.indexOf(':') + 1);
                if (!simpleName.equals(localName)) {
                    LocatorImpl locatorImpl = new LocatorImpl();
                    SAXParseException ex = new SAXParseException(
                            "Document's root element name '" + localName +
                            "' doesn't match the expected element name '" +
                            mDoctype + "'", getLocator());
                    error(ex);
                }
            }
        } else {
            mCurrentAttr.addNode(an);
        }

        // The parent is pushed even when it is null (for the root), so endElement can always pop
        // exactly once per element.
        mStack.push(mCurrentAttr);
        mCurrentAttr = an;
    }

    public void endElement( String namespaceURI, String localName, String qName )
            throws SAXException {
        String eleName = null;
        if (!mIsNSPrefixIgnored) {
            eleName = qName;
        } else {
            eleName = localName;
        }

        String text = getElementValueAndZero();

        String attrName = null;
        boolean cDataInsideComplexElement = false;

        // When the node already has child elements, its text is mostly whitespace between them.
        // That text is trimmed, and it is dropped if nothing remains.
        if (mCurrentAttr != null) {
            cDataInsideComplexElement = (mCurrentAttr.getNodeCount() > 0);
        }

        if ((mCurrentAttr != null) && (text != null) && (text.length() > 0)) {
            if (!mIsCDATAIgnored) {
                if (cDataInsideComplexElement){
                    text = text.trim();
                }
                if (text != null && text.length() > 0) {
                    mCurrentAttr.addAttribute("_CDATA", text);
                }
            } else {
                attrName = mCurrentAttr.getName();
            }
        }

        // Restores the parent as the current node. After the root closes, this is the null pushed
        // for it.
        mCurrentAttr = (AttributeNode)mStack.pop();
        if ((mCurrentAttr != null) && (attrName != null)) {
            mCurrentAttr.remove(attrName);
            mCurrentAttr.addAttribute(attrName, text);
        }
    }

    protected boolean isArrayElement( String key ) {
        // The lookup set is built once, on the first call, from mArrayElements, and is reused
        // after that.
        if (mArrayElementSet == null) {
            mArrayElementSet = new HashSet(7);
            for (int i = 0; i < mArrayElements.length; i++) {
                mArrayElementSet.add(mArrayElements[i]);
            }
        }
        return mArrayElementSet.contains(key);
    }

    public boolean isNSPrefixIgnored() { return mIsNSPrefixIgnored; }

    public void setNSPrefixIgnored( boolean NSPrefixIgnored ) {
        this.mIsNSPrefixIgnored = NSPrefixIgnored;
    }

    private String extractPrefix( String s ) {
        String pfx = null;
        // For "ns:item" this yields "ns". A name without a colon, or a null name, yields null.
        int pos = (s != null) ? s.indexOf(":") : -1;
        if (pos >= 0) {
            pfx = s.substring(0, pos);
        }
        return pfx;
    }

    public static void appendTreeToDocument( org.w3c.dom.Document doc,
                                             org.w3c.dom.Element root,
                                             AttributeNode an ) throws XMLException {
        // Same mapping as makeXmlDocument, except that the tree is placed under an existing
        // element of a caller's document instead of becoming the document element.
        org.w3c.dom.Element element = doc.createElement(an.getName());
        root.appendChild(element);
        convert(doc, element, an);
    }

    /**
     * Maps namespace prefix to URI, with "" as the key for the default namespace.
     */
    private HashMap m_namespaces = new HashMap();
    private boolean mIsCDATAIgnored = false;
    private boolean mIsNSPrefixIgnored = false;
    private AttributeNode mAttrs;
    private AttributeNode mCurrentAttr;
    /**
     * Holds the ancestors of the current node, with null at the bottom for the root.
     */
    private Stack mStack;
    private String[] mArrayElements = {};
    private HashSet mArrayElementSet;
}
