/*
 * DaemonException subclass whose five constructors mirror the parent's one for one, so it can
 * carry a message, a cause, an error code, or any combination of these that the parent accepts.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

public class SessionInvalidException extends DaemonException {

    private static final long serialVersionUID = -2143319759755295432L;

    public SessionInvalidException(String msg) {
        super(msg);
    }

    public SessionInvalidException(String errorCode, String msg) {
        super(errorCode, msg);
    }

    public SessionInvalidException(String text, Exception subexception) {
        super(text, subexception);
    }

    public SessionInvalidException(String errorCode, String text, Exception subexception) {
        super(errorCode, text, subexception);
    }

    public SessionInvalidException(Exception subexception) {
        super(subexception);
    }
}
