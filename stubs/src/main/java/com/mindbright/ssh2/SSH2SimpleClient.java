// Stand-in for MindTerm's SSH2SimpleClient (not on Maven Central): negotiates and authenticates a transport, then gives its connection.
package com.mindbright.ssh2;

import java.io.IOException;

public class SSH2SimpleClient {
    private final SSH2Connection mConnection;

    public SSH2SimpleClient(SSH2Transport transport, SSH2Authenticator authenticator) throws SSH2Exception, IOException {
        transport.connect(authenticator);
        mConnection = new SSH2Connection(transport);
    }

    public SSH2Connection getConnection() {
        return mConnection;
    }
}
