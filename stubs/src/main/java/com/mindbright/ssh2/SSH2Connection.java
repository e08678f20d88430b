// Stand-in for MindTerm's SSH2Connection (not on Maven Central): the connection layer over an authenticated transport.
package com.mindbright.ssh2;

public class SSH2Connection {
    private final SSH2Transport mTransport;

    SSH2Connection(SSH2Transport transport) {
        mTransport = transport;
    }

    public SSH2Transport getTransport() {
        return mTransport;
    }
}
