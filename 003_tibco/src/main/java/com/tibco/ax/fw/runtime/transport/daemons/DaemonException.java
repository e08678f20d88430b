/*
 * Base exception for the daemon package, adding an optional string error code to B2BException.
 * Constructors that take an error code store it, and the others leave it null until setErrorCode
 * is called. getErrorCode returns whatever was last stored, so callers must allow for null when
 * the exception was built from only a message or a cause.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

import com.tibco.ax.fw.util.B2BException;

public class DaemonException extends B2BException {

    private static final long serialVersionUID = 6534324839773849583L;

    private String            errorCode;

    public DaemonException(String msg) {
        super(msg);
    }

    public DaemonException(String errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public DaemonException(String text, Exception subexception) {
        super(text, subexception);
    }

    public DaemonException(String errorCode, String text, Exception subexception) {
        super(text, subexception);
        this.errorCode = errorCode;
    }

    public DaemonException(Exception subexception) {
        super(subexception);
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

}
