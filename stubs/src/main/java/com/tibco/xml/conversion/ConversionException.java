// Stand-in for the maker's XML library class: a value that cannot be converted between XML and Java.
package com.tibco.xml.conversion;

public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
