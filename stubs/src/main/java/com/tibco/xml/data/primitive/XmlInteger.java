// Stand-in for the maker's XML library class: marks a value of an integer type.
package com.tibco.xml.data.primitive;

public interface XmlInteger extends XmlAtomicValue {
}
