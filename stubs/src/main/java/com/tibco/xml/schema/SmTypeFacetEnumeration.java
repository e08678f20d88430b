// Stand-in for the maker's XML library class com.tibco.xml.schema.SmTypeFacetEnumeration: the enumeration facet.
package com.tibco.xml.schema;

import com.tibco.xml.data.primitive.XmlTypedValue;

public interface SmTypeFacetEnumeration extends SmTypeFacet {
    XmlTypedValue[] getEnumerationValues();

    /** One component per value, carrying the value's annotation; entries may be null. */
    SmComponent[] getSmComponentValues();
}
