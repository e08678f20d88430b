// Stand-in for the maker's XML library class com.tibco.xml.schema.SmException: a schema fault.
package com.tibco.xml.schema;

public class SmException extends Exception {
    public SmException(String message) {
        super(message);
    }

    public SmException(String message, Throwable cause) {
        super(message, cause);
    }
}
