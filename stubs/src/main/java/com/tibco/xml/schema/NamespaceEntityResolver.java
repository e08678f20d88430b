// Stand-in for the maker's XML library class com.tibco.xml.schema.NamespaceEntityResolver: finds a schema by namespace or location.
package com.tibco.xml.schema;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public interface NamespaceEntityResolver {
    InputSource resolveNamespaceEntity(String namespaceURI, String systemId) throws SAXException, IOException;
}
