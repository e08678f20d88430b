// Stand-in for the maker's XML library class: a typed value that cannot be cast to the asked type.
package com.tibco.xml.data.primitive;

public class XmlAtomicValueCastException extends RuntimeException {
    public XmlAtomicValueCastException(String message) {
        super(message);
    }

    public XmlAtomicValueCastException(String message, Throwable cause) {
        super(message, cause);
    }
}
