/*
 * DaemonException subclass that only forwards a message, a cause or both; any error code must be
 * set afterwards through the inherited setter.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

public class AccessFailedException extends DaemonException {

    private static final long serialVersionUID = 5877130728205872668L;

    public AccessFailedException(String msg) {
        super(msg);
    }

    public AccessFailedException(String text, Exception subexception) {
        super(text, subexception);
    }

    public AccessFailedException(Exception subexception) {
        super(subexception);
    }
}
