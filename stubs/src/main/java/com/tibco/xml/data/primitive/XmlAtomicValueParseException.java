// Stand-in for the maker's XML library class: lexical text that is not a valid value of a type.
package com.tibco.xml.data.primitive;

public class XmlAtomicValueParseException extends RuntimeException {
    public XmlAtomicValueParseException(String message) {
        super(message);
    }
}
