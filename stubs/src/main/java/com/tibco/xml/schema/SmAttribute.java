// Stand-in for the maker's XML library class com.tibco.xml.schema.SmAttribute: an attribute declaration.
package com.tibco.xml.schema;

import com.tibco.xml.data.primitive.XmlTypedValue;

public interface SmAttribute extends SmParticleTerm {
    SmType getType();

    XmlTypedValue getDefaultTypedValue();
}
