// Stand-in for the maker's XML library class: marks a value that carries text with no schema type.
package com.tibco.xml.data.primitive;

public interface XmlUntypedAtomic extends XmlAtomicValue {
}
