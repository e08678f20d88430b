// Stand-in for the maker's XML library class com.tibco.xml.validation.kernel.DefaultSchemaCache: schemas kept by namespace.
package com.tibco.xml.validation.kernel;

import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.SmSchema;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Iterator;

public class DefaultSchemaCache implements SmNamespaceProvider {
    private final Map mSchemas = new LinkedHashMap();

    public synchronized void putSchema(String namespace, SmSchema schema) {
        mSchemas.put(namespace == null ? "" : namespace, schema);
    }

    public synchronized SmSchema getSchema(String namespace) {
        return (SmSchema) mSchemas.get(namespace == null ? "" : namespace);
    }

    public SmNamespace getNamespace(String namespaceURI) {
        return getSchema(namespaceURI);
    }

    public synchronized Iterator getAllSchemas() {
        return new java.util.ArrayList(mSchemas.values()).iterator();
    }
}
