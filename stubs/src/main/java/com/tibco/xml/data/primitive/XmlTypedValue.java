// Stand-in for the maker's XML library class: a sequence of atomic values.
package com.tibco.xml.data.primitive;

public interface XmlTypedValue {
    boolean isEmpty();

    int size();

    XmlAtomicValue getAtom(int index);

    String getSerializedForm(SerializationContext context);
}
