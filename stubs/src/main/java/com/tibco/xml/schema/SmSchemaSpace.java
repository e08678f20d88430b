// Stand-in for the maker's XML library class com.tibco.xml.schema.SmSchemaSpace: the schemas read for a validation.
package com.tibco.xml.schema;

import java.util.Iterator;

public interface SmSchemaSpace {
    /** The SmSchemas, each with the location it was read from. */
    Iterator schemaIterator();
}
