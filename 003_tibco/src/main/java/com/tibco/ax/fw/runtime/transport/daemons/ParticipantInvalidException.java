/*
 * DaemonException subclass whose five constructors mirror the parent's one for one, so it can
 * carry a message, a cause, an error code, or any combination of these that the parent accepts.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

public class ParticipantInvalidException extends DaemonException {

    private static final long serialVersionUID = 7587840958754656760L;

    public ParticipantInvalidException(String msg) {
        super(msg);
    }

    public ParticipantInvalidException(String errorCode, String msg) {
        super(errorCode, msg);
    }

    public ParticipantInvalidException(String text, Exception subexception) {
        super(text, subexception);
    }

    public ParticipantInvalidException(String errorCode, String text, Exception subexception) {
        super(errorCode, text, subexception);
    }

    public ParticipantInvalidException(Exception subexception) {
        super(subexception);
    }
}
