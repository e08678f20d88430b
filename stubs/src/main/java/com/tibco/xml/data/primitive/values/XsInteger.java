// Stand-in for the maker's XML library: a value of xs:integer or a type derived from it.
package com.tibco.xml.data.primitive.values;

import com.tibco.xml.data.primitive.XmlInteger;

public class XsInteger extends AtomicValueBase implements XmlInteger {
    public XsInteger(String value) {
        super(value == null ? null : value.trim());
    }
}
