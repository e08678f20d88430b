// Stand-in for the data grid's com.tibco.as.space.ASException: an error of a grid operation.
package com.tibco.as.space;

public class ASException extends Exception {
    public ASException(String msg) {
        super(msg);
    }

    public ASException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
