// Stand-in for the maker's XML library: the empty typed value (no default given).
package com.tibco.xml.schema.impl;

import com.tibco.xml.data.primitive.SerializationContext;
import com.tibco.xml.data.primitive.XmlAtomicValue;
import com.tibco.xml.data.primitive.XmlTypedValue;

public final class EmptyValue implements XmlTypedValue {
    public static final EmptyValue INSTANCE = new EmptyValue();

    private EmptyValue() {
    }

    public boolean isEmpty() {
        return true;
    }

    public int size() {
        return 0;
    }

    public XmlAtomicValue getAtom(int index) {
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    public String getSerializedForm(SerializationContext context) {
        return "";
    }
}
