// Stand-in for the maker's XML library class: one typed value, castable to Java types.
package com.tibco.xml.data.primitive;

public interface XmlAtomicValue extends XmlTypedValue {
    String castAsString();

    boolean castAsBoolean();

    byte[] castAsBase64Binary();
}
