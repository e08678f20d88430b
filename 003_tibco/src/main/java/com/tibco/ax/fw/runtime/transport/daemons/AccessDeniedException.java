/*
 * DaemonException subclass with four constructors that pass a message, a cause, both, or an error
 * code with a message straight to the parent.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

public class AccessDeniedException extends DaemonException {

    private static final long serialVersionUID = -6574898105042438446L;

    public AccessDeniedException(String msg) {
        super(msg);
    }

    public AccessDeniedException(String text, Exception subexception) {
        super(text, subexception);
    }

    public AccessDeniedException(Exception subexception) {
        super(subexception);
    }

    public AccessDeniedException(String errorCode, String msg) {
        super(errorCode, msg);
    }
}
