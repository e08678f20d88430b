// Stand-in for the maker's XML library class: writes the events of an XmlContentSerializer as XML text.
package com.tibco.xml.serialization;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.SerializationContext;
import com.tibco.xml.data.primitive.XmlAtomicValueSerializer;
import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.schema.SmAttribute;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmType;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class DefaultXmlContentSerializer implements XmlContentSerializer, SerializationContext {
    private final Writer mOut;
    private final String mEncoding;
    private XmlAtomicValueSerializer mAtomSer;
    private boolean mIndent;
    private final List<Frame> mStack = new ArrayList<Frame>();
    private Map<String, String> mPendingDecls = new LinkedHashMap<String, String>();
    private Frame mOpen;
    private int mGenerated;
    private boolean mWroteSomething;
    private boolean mAtLineStart;
    private String mDoctypeSystem;
    private boolean mOmitDecl;
    private final Map<String, String> mPreferred = new java.util.HashMap<String, String>();
    private String mDoctypePublic;

    private static final class Frame {
        ExpandedName mName;
        String mQName;
        final Map<String, String> mDecls = new LinkedHashMap<String, String>();
        final List<String[]> mAtts = new ArrayList<String[]>();
        boolean mHasElement;
        boolean mHasText;
    }

    public DefaultXmlContentSerializer(Writer writer, String encoding) {
        mOut = writer;
        mEncoding = encoding;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public void setAtomicValueSerializer(XmlAtomicValueSerializer serializer) {
        mAtomSer = serializer;
    }

    public XmlAtomicValueSerializer getAtomicValueSerializer() {
        return mAtomSer;
    }

    public void setIndent(Boolean indent) {
        mIndent = indent != null && indent.booleanValue();
    }

    /** A DOCTYPE naming this system id goes before the document element. */
    public void setDoctypeSystem(String systemId) {
        mDoctypeSystem = systemId;
    }

    public void setDoctypePublic(String publicId) {
        mDoctypePublic = publicId;
    }

    /** Leaves out the XML declaration that startDocument otherwise writes. */
    public void setOmitXmlDeclaration(Boolean omit) {
        mOmitDecl = omit != null && omit.booleanValue();
    }

    /** The prefix to use for the namespace when it has to be declared. */
    public void setNamespaceMappingPreference(String namespaceURI, String prefix) {
        mPreferred.put(namespaceURI, prefix);
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
        if (!mOmitDecl) {
            write("<?xml version=\"1.0\" encoding=\"" + (mEncoding == null ? "UTF-8" : mEncoding) + "\"?>");
            if (mIndent) {
                write("\n");
            }
        }
    }

    public void endDocument() throws SAXException {
        flushStart(false);
        try {
            mOut.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void prefixMapping(String prefix, String uri) throws SAXException {
        mPendingDecls.put(prefix == null ? "" : prefix, uri == null ? "" : uri);
    }

    public void startElement(ExpandedName name, SmElement declaration, SmType type) throws SAXException {
        flushStart(true);
        Frame parent = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (parent != null) {
            parent.mHasElement = true;
        }
        Frame f = new Frame();
        f.mName = name;
        f.mDecls.putAll(mPendingDecls);
        mPendingDecls = new LinkedHashMap<String, String>();
        mStack.add(f);
        mOpen = f;
        String ns = name.getNamespaceURI();
        if (ns == null) {
            String def = lookup("");
            if (def != null && def.length() > 0) {
                f.mDecls.put("", "");
            }
            f.mQName = name.getLocalName();
        } else {
            String p = prefixFor(ns, true);
            f.mQName = p.length() == 0 ? name.getLocalName() : p + ":" + name.getLocalName();
        }
    }

    public void endElement(ExpandedName name, SmElement declaration, SmType type) throws SAXException {
        Frame f = mStack.get(mStack.size() - 1);
        if (mOpen == f) {
            flushStart(false);
            write("/>");
        } else {
            if (mIndent && f.mHasElement && !f.mHasText) {
                newline(mStack.size() - 1);
            }
            write("</" + f.mQName + ">");
        }
        mStack.remove(mStack.size() - 1);
    }

    public void attribute(ExpandedName name, String value, SmAttribute declaration) throws SAXException {
        writeAttribute(name, value);
    }

    private void writeAttribute(ExpandedName name, String value) throws SAXException {
        if (mOpen == null) {
            throw new SAXException("Attribute " + name + " outside a start tag");
        }
        String qn = name.getLocalName();
        if (name.getNamespaceURI() != null) {
            qn = prefixFor(name.getNamespaceURI(), false) + ":" + qn;
        }
        mOpen.mAtts.add(new String[] {qn, value == null ? "" : value});
    }

    public void attribute(ExpandedName name, XmlTypedValue value, SmAttribute declaration) throws SAXException {
        writeAttribute(name, serialize(value));
    }

    public void text(String text, boolean isCData) throws SAXException {
        writeText(text, isCData);
    }

    private void writeText(String text, boolean isCData) throws SAXException {
        if (text == null || text.length() == 0) {
            return;
        }
        flushStart(false);
        if (!mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).mHasText = true;
        }
        if (isCData) {
            write("<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>");
        } else {
            write(escape(text, false));
        }
    }

    public void text(XmlTypedValue value, boolean reserved) throws SAXException {
        writeText(serialize(value), false);
    }

    public void comment(String text) throws SAXException {
        flushStart(false);
        indentChild();
        write("<!--" + text + "-->");
    }

    public void processingInstruction(String target, String data) throws SAXException {
        flushStart(false);
        indentChild();
        write("<?" + target + (data == null || data.length() == 0 ? "" : " " + data) + "?>");
    }

    /** The prefix in scope for a namespace, for values such as QNames. */
    public String getPrefix(String namespaceURI) throws NamespaceNotFoundException {
        if (namespaceURI == null || namespaceURI.length() == 0) {
            return "";
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            for (Map.Entry<String, String> e : mStack.get(i).mDecls.entrySet()) {
                if (namespaceURI.equals(e.getValue()) && namespaceURI.equals(lookup(e.getKey()))) {
                    return e.getKey();
                }
            }
        }
        throw new NamespaceNotFoundException(namespaceURI);
    }

    private String serialize(XmlTypedValue value) {
        if (value == null) {
            return "";
        }
        if (mAtomSer == null) {
            return value.getSerializedForm(this);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.size(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(mAtomSer.getSerializedForm(value.getAtom(i), this));
        }
        return sb.toString();
    }

    private String lookup(String prefix) {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            String uri = mStack.get(i).mDecls.get(prefix);
            if (uri != null) {
                return uri;
            }
        }
        return null;
    }

    private String prefixFor(String ns, boolean allowDefault) {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            for (Map.Entry<String, String> e : mStack.get(i).mDecls.entrySet()) {
                String p = e.getKey();
                if (ns.equals(e.getValue()) && (allowDefault || p.length() > 0) && ns.equals(lookup(p))) {
                    return p;
                }
            }
        }
        String p = mPreferred.get(ns);
        if (p == null || (p.length() == 0 && !allowDefault) || lookupInFrame(p)) {
            do {
                p = "ns" + mGenerated++;
            } while (lookup(p) != null);
        }
        mStack.get(mStack.size() - 1).mDecls.put(p, ns);
        return p;
    }

    private boolean lookupInFrame(String prefix) {
        return mStack.get(mStack.size() - 1).mDecls.containsKey(prefix);
    }

    private void indentChild() throws SAXException {
        if (mIndent && (mStack.isEmpty() || !mStack.get(mStack.size() - 1).mHasText)) {
            newline(mStack.size());
        }
    }

    private void newline(int depth) throws SAXException {
        if (!mWroteSomething) {
            return;
        }
        StringBuilder sb = new StringBuilder(mAtLineStart ? "" : "\n");
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        if (sb.length() > 0) {
            write(sb.toString());
        }
    }

    /** Writes the pending start tag, leaving its '>' to the next write (or "/>" when it stays empty). */
    private void flushStart(boolean childElement) throws SAXException {
        Frame f = mOpen;
        if (f == null) {
            return;
        }
        mOpen = null;
        Frame parent = mStack.size() > 1 ? mStack.get(mStack.size() - 2) : null;
        if (mIndent && (parent == null || !parent.mHasText)) {
            newline(mStack.size() - 1);
        }
        if (parent == null && mDoctypeSystem != null) {
            write("<!DOCTYPE " + f.mQName + (mDoctypePublic != null ? " PUBLIC \"" + mDoctypePublic + "\" \"" : " SYSTEM \"")
                + mDoctypeSystem + "\">");
            newline(0);
        }
        StringBuilder sb = new StringBuilder("<").append(f.mQName);
        for (Map.Entry<String, String> e : f.mDecls.entrySet()) {
            sb.append(e.getKey().length() == 0 ? " xmlns" : " xmlns:" + e.getKey());
            sb.append("=\"").append(escape(e.getValue(), true)).append('"');
        }
        for (String[] a : f.mAtts) {
            sb.append(' ').append(a[0]).append("=\"").append(escape(a[1], true)).append('"');
        }
        write(sb.toString());
        mPendingClose = true;
    }

    private boolean mPendingClose;

    private void write(String s) throws SAXException {
        try {
            if (mPendingClose && !s.equals("/>")) {
                mOut.write('>');
            }
            mPendingClose = false;
            mOut.write(s);
            mWroteSomething = true;
            mAtLineStart = s.endsWith("\n");
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    static String escape(String s, boolean attr) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String r = null;
            switch (c) {
                case '&': r = "&amp;"; break;
                case '<': r = "&lt;"; break;
                case '>': r = "&gt;"; break;
                case '"': r = attr ? "&quot;" : null; break;
                case '\n': r = attr ? "&#10;" : null; break;
                case '\r': r = "&#13;"; break;
                case '\t': r = attr ? "&#9;" : null; break;
                default: break;
            }
            if (r != null) {
                if (sb == null) {
                    sb = new StringBuilder(s.length() + 16).append(s, 0, i);
                }
                sb.append(r);
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }
}
