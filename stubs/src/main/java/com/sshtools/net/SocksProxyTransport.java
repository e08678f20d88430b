// Stand-in for the Maverick SSH library's com.sshtools.net.SocksProxyTransport (commercial, not on Maven Central): an SSH peer reached through a SOCKS proxy.
package com.sshtools.net;

import com.maverick.ssh.SshTransport;
import com.mindbright.net.ProxyAuthenticator;
import com.mindbright.net.SocksProxySocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocksProxyTransport implements SshTransport {
    private final String mHost;
    private final Socket mSocket;

    private SocksProxyTransport(String host, Socket socket) {
        mHost = host;
        mSocket = socket;
    }

    public static SocksProxyTransport connectViaSocks4Proxy(String host, int port, String proxyHost, int proxyPort,
            String userId) throws IOException {
        return new SocksProxyTransport(host,
                SocksProxySocket.getSocks4Proxy(host, port, proxyHost, proxyPort, userId).getSocket());
    }

    public static SocksProxyTransport connectViaSocks5Proxy(String host, int port, String proxyHost, int proxyPort,
            final String username, final String password) throws IOException {
        ProxyAuthenticator auth = new ProxyAuthenticator() {
            public String getProxyUsername(String type, String challenge) {
                return username == null ? "" : username;
            }

            public String getProxyPassword(String type, String challenge) {
                return password == null ? "" : password;
            }
        };
        return new SocksProxyTransport(host,
                SocksProxySocket.getSocks5Proxy(host, port, proxyHost, proxyPort, auth).getSocket());
    }

    public String getHost() {
        return mHost;
    }

    public InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    public void close() throws IOException {
        mSocket.close();
    }
}
