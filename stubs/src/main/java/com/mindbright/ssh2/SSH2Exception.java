// Stand-in for MindTerm's SSH2Exception (not on Maven Central): a failure of the SSH library.
package com.mindbright.ssh2;

public class SSH2Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public SSH2Exception() {
        super();
    }

    public SSH2Exception(String msg) {
        super(msg);
    }
}
