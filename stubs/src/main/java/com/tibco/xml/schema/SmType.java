// Stand-in for the maker's XML library class com.tibco.xml.schema.SmType: a simple or complex type definition.
package com.tibco.xml.schema;

import com.tibco.xml.data.primitive.SerializationContext;
import com.tibco.xml.data.primitive.XmlTypedValue;

import java.util.Iterator;

public interface SmType extends SmComponent {
    SmType getBaseType();

    /** The element content, or null for simple and empty content. */
    SmModelGroup getContentModel();

    /** The attribute uses, or null when there are none. */
    SmAttributeGroup getAttributeModel();

    /** The SmTypeFacets of a simple type. */
    Iterator getFacets();

    SmTypeFacet getFacet(String facetName);

    /** The kind of value a simple type holds: the built-in type name, "binary" for binary data. */
    String getValueType();

    /** Checks a value against the facets of this type and its base types. */
    void validate(XmlTypedValue value, SerializationContext context) throws SmException;
}
