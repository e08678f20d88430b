// Stand-in for the maker's XML library class: receives a document as a stream of events with ExpandedName names.
package com.tibco.xml.serialization;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.schema.SmAttribute;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmType;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public interface XmlContentSerializer {
    void setDocumentLocator(Locator locator);

    void startDocument() throws SAXException;

    void endDocument() throws SAXException;

    void prefixMapping(String prefix, String uri) throws SAXException;

    void startElement(ExpandedName name, SmElement declaration, SmType type) throws SAXException;

    void endElement(ExpandedName name, SmElement declaration, SmType type) throws SAXException;

    void attribute(ExpandedName name, String value, SmAttribute declaration) throws SAXException;

    void attribute(ExpandedName name, XmlTypedValue value, SmAttribute declaration) throws SAXException;

    void text(String text, boolean isCData) throws SAXException;

    void text(XmlTypedValue value, boolean reserved) throws SAXException;

    void comment(String text) throws SAXException;

    void processingInstruction(String target, String data) throws SAXException;
}
