// Stand-in for the maker's XML library class: reads XML text into an in-memory tree or into content events.
package com.tibco.xml.datamodel;

import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.serialization.XmlContentSerializer;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public interface XiParser {
    void setParserHandlers(EntityResolver resolver, ErrorHandler errorHandler);

    XiNode parse(InputSource source) throws SAXException, IOException;

    XiNode parse(InputSource source, SmNamespaceProvider schemas) throws SAXException, IOException;

    void parse(InputSource source, XmlContentSerializer handler) throws SAXException, IOException;

    void parse(InputSource source, SmNamespaceProvider schemas, XmlContentSerializer handler) throws SAXException, IOException;
}
