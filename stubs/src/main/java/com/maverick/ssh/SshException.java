// Stand-in for the Maverick SSH library's SshException (commercial, not on Maven Central).
package com.maverick.ssh;

public class SshException extends Exception {
    private static final long serialVersionUID = 1L;

    public SshException(String msg) {
        super(msg);
    }
}
