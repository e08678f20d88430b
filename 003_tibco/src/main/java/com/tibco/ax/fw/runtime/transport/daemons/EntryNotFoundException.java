/*
 * DaemonException subclass offering message, cause, and message-plus-cause constructors; an error
 * code can only be attached afterwards through setErrorCode.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

public class EntryNotFoundException extends DaemonException {

    private static final long serialVersionUID = 7161985195481294577L;

    public EntryNotFoundException(String msg) {
        super(msg);
    }

    public EntryNotFoundException(String text, Exception subexception) {
        super(text, subexception);
    }

    public EntryNotFoundException(Exception subexception) {
        super(subexception);
    }
}
