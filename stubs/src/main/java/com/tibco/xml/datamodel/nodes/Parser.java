// Stand-in for the maker's XML library: the parser, handing on to the JDK's namespace-aware SAX parser.
package com.tibco.xml.datamodel.nodes;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.data.primitive.values.XmlUntypedAtomicValue;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParser;
import com.tibco.xml.datamodel.helpers.XiValidator;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.serialization.XmlContentSerializer;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.LocatorImpl;

public class Parser implements XiParser {
    private EntityResolver mResolver;
    private ErrorHandler mErrorHandler;

    public void setParserHandlers(EntityResolver resolver, ErrorHandler errorHandler) {
        mResolver = resolver;
        mErrorHandler = errorHandler;
    }

    public XiNode parse(InputSource source) throws SAXException, IOException {
        TreeBuilder b = new TreeBuilder();
        read(source, b);
        b.mDoc.setSystemId(source.getSystemId());
        return b.mDoc;
    }

    /** Parses, then validates the tree against the schemas (see XiValidator); errors go to the error handler. */
    public XiNode parse(InputSource source, SmNamespaceProvider schemas) throws SAXException, IOException {
        XiNode doc = parse(source);
        if (schemas != null) {
            new XiValidator().check(doc, schemas, mErrorHandler);
        }
        return doc;
    }

    public void parse(InputSource source, XmlContentSerializer handler) throws SAXException, IOException {
        read(source, new EventForwarder(handler));
    }

    /** Parses and validates as a tree, then sends the checked tree to the handler. */
    public void parse(InputSource source, SmNamespaceProvider schemas, XmlContentSerializer handler)
        throws SAXException, IOException {
        if (schemas == null) {
            parse(source, handler);
            return;
        }
        XiNode doc = parse(source);
        ErrorHandler errors = mErrorHandler != null ? mErrorHandler : handler instanceof ErrorHandler ? (ErrorHandler) handler : null;
        new XiValidator().check(doc, schemas, errors);
        LocatorImpl loc = new LocatorImpl();
        loc.setSystemId(source.getSystemId());
        loc.setPublicId(source.getPublicId());
        handler.setDocumentLocator(loc);
        doc.serialize(handler);
    }

    private void read(InputSource source, DefaultHandler2 handler) throws SAXException, IOException {
        XMLReader reader;
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            reader = f.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
        reader.setContentHandler(handler);
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        reader.setEntityResolver(mResolver);
        reader.setErrorHandler(mErrorHandler != null ? mErrorHandler : handler);
        reader.parse(source);
    }

    private static ExpandedName name(String uri, String localName) {
        return new ExpandedName(uri, localName);
    }

    /** Builds the tree; whitespace-only text between elements is dropped as ignorable. */
    private static final class TreeBuilder extends DefaultHandler2 {
        final Document mDoc = new Document();
        private XiNodeBase mCurrent = mDoc;
        private final StringBuilder mText = new StringBuilder();
        private java.util.Map<String, String> mDecls = new java.util.LinkedHashMap<String, String>();
        private boolean mInDtd;

        private void flushText() {
            if (mText.length() > 0) {
                if (mCurrent != mDoc) {
                    mCurrent.appendChild(new Text(mText.toString()));
                }
                mText.setLength(0);
            }
        }

        public void startPrefixMapping(String prefix, String uri) {
            mDecls.put(prefix, uri);
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            flushText();
            Element e = new Element(name(uri, localName));
            for (java.util.Map.Entry<String, String> d : mDecls.entrySet()) {
                e.setNamespace(d.getKey(), d.getValue());
            }
            mDecls.clear();
            for (int i = 0; i < atts.getLength(); i++) {
                e.addAttribute(new Attribute(name(atts.getURI(i), atts.getLocalName(i)), atts.getValue(i)));
            }
            mCurrent.appendChild(e);
            mCurrent = e;
        }

        public void endElement(String uri, String localName, String qName) {
            flushText();
            XiNodeBase e = mCurrent;
            boolean hasElement = false;
            for (XiNodeBase c = e.mFirst; c != null && !hasElement; c = c.mNext) {
                hasElement = c.getNodeKind() == XmlNodeKind.ELEMENT;
            }
            if (hasElement) {
                XiNodeBase c = e.mFirst;
                while (c != null) {
                    XiNodeBase next = c.mNext;
                    if (c.getNodeKind() == XmlNodeKind.TEXT && c.mValue.trim().length() == 0) {
                        e.removeChild(c);
                    }
                    c = next;
                }
            }
            mCurrent = e.mParent;
        }

        public void characters(char[] ch, int start, int length) {
            if (!mInDtd) {
                mText.append(ch, start, length);
            }
        }

        public void ignorableWhitespace(char[] ch, int start, int length) {
        }

        public void processingInstruction(String target, String data) {
            flushText();
            mCurrent.appendChild(new ProcessingInstruction(target, data));
        }

        public void comment(char[] ch, int start, int length) {
            if (!mInDtd) {
                flushText();
                mCurrent.appendChild(new Comment(new String(ch, start, length)));
            }
        }

        public void startDTD(String name, String publicId, String systemId) {
            mInDtd = true;
        }

        public void endDTD() {
            mInDtd = false;
        }
    }

    /** Hands the SAX events on as content events with ExpandedName names and untyped text. */
    private static final class EventForwarder extends DefaultHandler2 {
        private final XmlContentSerializer mOut;
        private final StringBuilder mText = new StringBuilder();
        private boolean mInDtd;
        private boolean mInCData;

        EventForwarder(XmlContentSerializer out) {
            mOut = out;
        }

        private void flushText() throws SAXException {
            if (mText.length() > 0) {
                String s = mText.toString();
                mText.setLength(0);
                mOut.text(new XmlUntypedAtomicValue(s), false);
            }
        }

        public void setDocumentLocator(Locator locator) {
            mOut.setDocumentLocator(locator);
        }

        public void startDocument() throws SAXException {
            mOut.startDocument();
        }

        public void endDocument() throws SAXException {
            flushText();
            mOut.endDocument();
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            flushText();
            mOut.prefixMapping(prefix, uri);
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            flushText();
            mOut.startElement(name(uri, localName), null, null);
            for (int i = 0; i < atts.getLength(); i++) {
                mOut.attribute(name(atts.getURI(i), atts.getLocalName(i)), atts.getValue(i), null);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            flushText();
            mOut.endElement(name(uri, localName), null, null);
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (mInDtd) {
                return;
            }
            if (mInCData) {
                mOut.text(new String(ch, start, length), true);
            } else {
                mText.append(ch, start, length);
            }
        }

        public void startCDATA() throws SAXException {
            flushText();
            mInCData = true;
        }

        public void endCDATA() {
            mInCData = false;
        }

        public void processingInstruction(String target, String data) throws SAXException {
            flushText();
            mOut.processingInstruction(target, data);
        }

        public void comment(char[] ch, int start, int length) throws SAXException {
            if (!mInDtd) {
                flushText();
                mOut.comment(new String(ch, start, length));
            }
        }

        public void startDTD(String name, String publicId, String systemId) {
            mInDtd = true;
        }

        public void endDTD() {
            mInDtd = false;
        }
    }
}
