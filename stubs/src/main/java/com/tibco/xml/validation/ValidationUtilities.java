// Stand-in for the maker's XML library class com.tibco.xml.validation.ValidationUtilities: validation short-hands.
package com.tibco.xml.validation;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class ValidationUtilities {
    private ValidationUtilities() {
    }

    /** A namespace-aware SAX reader of the JDK. */
    public static XMLReader createDefaultXMLReader() throws Exception {
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newSAXParser().getXMLReader();
    }

    /** Validates the document against the schema; the errors go to the handler. */
    public static void validateXML(InputSource xml, InputSource schema, ErrorHandler handler) throws Exception {
        SchemaMap map = ValidationFactory.createSchemaMap();
        map.setErrorHandler(handler);
        map.addSchema(schema);
        XMLValidator v = ValidationFactory.createValidator(createDefaultXMLReader());
        v.setErrorHandler(handler);
        v.setSchemaMap(map);
        v.parse(xml);
    }
}
