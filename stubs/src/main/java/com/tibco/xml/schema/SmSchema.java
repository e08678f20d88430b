// Stand-in for the maker's XML library class com.tibco.xml.schema.SmSchema: a schema document and the components it declares.
package com.tibco.xml.schema;

import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.util.NamespaceCounter;

public interface SmSchema extends SmNamespace {
    String getNamespace();

    XSDL getFlavor();

    /** The system id the schema was read from, or null. */
    String getLocation();

    /** Hands every error and warning found while reading the schema to the handler. */
    void checkErrors(SmSchemaError.Handler handler) throws SmException;

    /** Shows the counter every top-level component. */
    void accept(NamespaceCounter counter);
}
