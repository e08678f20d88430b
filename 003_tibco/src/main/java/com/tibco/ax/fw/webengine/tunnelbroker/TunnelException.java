/*
 * Checked exception for tunnel startup failures, built from a message, a cause, or both.
 */
package com.tibco.ax.fw.webengine.tunnelbroker;

public class TunnelException extends Exception {
    public TunnelException(String text, Exception subexception) {
        super(text, subexception);
    }

    public TunnelException(Exception subexception) {
        super(subexception);
    }

    public TunnelException(String message) {
        super(message);
    }
}
