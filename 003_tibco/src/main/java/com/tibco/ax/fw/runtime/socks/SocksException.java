package com.tibco.ax.fw.runtime.socks;

import java.io.IOException;

/**
 * Raised when a SOCKS proxy cannot be reached, refuses a request or breaks the protocol.
 */
public class SocksException extends IOException {

    private static final long serialVersionUID = 1L;

    public SocksException(String msg) {
        super(msg);
    }

    public SocksException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
