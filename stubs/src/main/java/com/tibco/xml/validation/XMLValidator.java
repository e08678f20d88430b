// Stand-in for the maker's XML library class com.tibco.xml.validation.XMLValidator: a parser that checks what it reads against schemas.
package com.tibco.xml.validation;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public interface XMLValidator extends XMLReader {
    /** With "true": validate against the xsi:schemaLocation hints of the document. */
    String USE_SCHEMA_LOCATION = "com.tibco.xml.validation.XMLValidator.USE_SCHEMA_LOCATION";

    void setPolicy(String name, String value);

    void setValidating(boolean validating);

    void setSchemaMap(SchemaMap map);

    void setEntityResolver(EntityResolver resolver);

    void setErrorHandler(ErrorHandler handler);

    void setContentHandler(ContentHandler handler);

    void parse(InputSource source) throws SAXException, IOException;
}
