// Stand-in for the maker's XML library class com.tibco.xml.schema.SmTypeFacet: a constraining facet of a simple type.
package com.tibco.xml.schema;

public interface SmTypeFacet {
    String FACET_PATTERN_NAME = "pattern";
    String FACET_ENUMERATION_NAME = "enumeration";

    String getName();

    String getStringValue();
}
