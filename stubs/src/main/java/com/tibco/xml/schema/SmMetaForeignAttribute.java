// Stand-in for the maker's XML library class com.tibco.xml.schema.SmMetaForeignAttribute: an attribute of another namespace on a declaration.
package com.tibco.xml.schema;

public interface SmMetaForeignAttribute {
    String getNamespace();

    String getName();

    String getValue();
}
