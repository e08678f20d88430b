// Stand-in for the Maverick SSH library's com.sshtools.net.SocketTransport (commercial, not on Maven Central): a direct socket to an SSH peer.
package com.sshtools.net;

import com.maverick.ssh.SshTransport;

import java.io.IOException;
import java.net.Socket;

public class SocketTransport extends Socket implements SshTransport {
    private final String mHost;

    public SocketTransport(String host, int port) throws IOException {
        super(host, port);
        mHost = host;
    }

    public String getHost() {
        return mHost;
    }
}
