/*
 * Runtime exception for SSH failures; its three constructors pass a message, a cause, or both
 * straight to BCRuntimeException.
 */
package com.tibco.ax.fw.runtime.transport.sshftp;

import com.tibco.ax.fw.util.BCRuntimeException;

/**
 * SSH exception
 * Extends {@link BCRuntimeException}
 */
public class SshAuthException extends BCRuntimeException {

    public SshAuthException(final String msg) {
        super(msg);
    }

    public SshAuthException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public SshAuthException(final Throwable cause) {
        super(cause);
    }
}
