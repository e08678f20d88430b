// Stand-in for the maker's XML library class com.tibco.xml.schema.SmElement: an element declaration.
package com.tibco.xml.schema;

import com.tibco.xml.data.primitive.XmlTypedValue;

public interface SmElement extends SmParticleTerm {
    SmType getType();

    boolean isNillable();

    XmlTypedValue getDefaultTypedValue();
}
