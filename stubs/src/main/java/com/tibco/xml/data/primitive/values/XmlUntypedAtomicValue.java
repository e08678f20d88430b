// Stand-in for the maker's XML library class: text with no schema type.
package com.tibco.xml.data.primitive.values;

import com.tibco.xml.data.primitive.XmlUntypedAtomic;

public class XmlUntypedAtomicValue extends AtomicValueBase implements XmlUntypedAtomic {
    public XmlUntypedAtomicValue(String value) {
        super(value);
    }
}
