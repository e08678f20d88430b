// Stand-in for the maker's XML library class com.tibco.xml.validation.SchemaMap: the schemas an XMLValidator checks against.
package com.tibco.xml.validation;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

public interface SchemaMap {
    void setEntityResolver(EntityResolver resolver);

    void setErrorHandler(ErrorHandler handler);

    void setPolicy(String name, String value);

    /** Reads a W3C XML Schema (and what it imports) under the source's system id. */
    void addSchema(InputSource source) throws Exception;

    /** Reads a Microsoft XDR schema. */
    void addXDR(String fileName, InputSource source) throws Exception;
}
