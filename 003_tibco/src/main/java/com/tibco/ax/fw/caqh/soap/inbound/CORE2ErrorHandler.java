/*
 * Turns schema validation problems on a streamed XML document into SAXExceptions whose message
 * names the element the stream reader currently stands on, while warnings are dropped.
 */
package com.tibco.ax.fw.caqh.soap.inbound;

import javax.xml.stream.XMLStreamReader;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Schema validation errors of a CAQH CORE envelope. Warnings pass; an error names the element
 * the reader stands on.
 */
public class CORE2ErrorHandler implements ErrorHandler {

    private final XMLStreamReader mReader;

    public CORE2ErrorHandler(XMLStreamReader reader) {
        mReader = reader;
    }

    /**
     * Warnings are swallowed, so validation goes on.
     */
    public void warning(SAXParseException exception) throws SAXException {
    }

    public void error(SAXParseException exception) throws SAXException {
        throw new SAXException(describe(exception), exception);
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        throw new SAXException(describe(exception), exception);
    }

    /**
     * Adds "Element <local name>: " only when the reader sits on a start or end tag; otherwise, or
     * if the reader refuses the call, the parser's message is used alone.
     */
    private String describe(SAXParseException exception) {
        String element = null;
        try {
            if (mReader != null && (mReader.isStartElement() || mReader.isEndElement())) {
                element = mReader.getLocalName();
            }
        } catch (IllegalStateException e) {
            element = null;
        }
        return element == null ? exception.getMessage()
                : "Element " + element + ": " + exception.getMessage();
    }
}
