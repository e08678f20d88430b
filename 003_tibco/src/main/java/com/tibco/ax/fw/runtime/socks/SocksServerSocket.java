package com.tibco.ax.fw.runtime.socks;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * A server socket opened on a SOCKS proxy by a BIND request: the proxy listens on its side for
 * one connection from the expected host, and relays it.
 */
public class SocksServerSocket extends ServerSocket {

    private SocksSocket sock;
    private String bindHost;
    private int bindPort;

    /**
     * @param p The proxy
     * @param host The host expected to connect
     * @param port The port of the primary connection to that host
     */
    public SocksServerSocket(SocksProxyBase p, String host, int port) throws IOException {
        super();
        sock = new SocksSocket(p, ProxyMessage.CMD_BIND, host, port);
        ProxyMessage r = sock.getReply();
        bindHost = r.getHost();
        // an unspecified address stands for the proxy's own
        if (bindHost == null || "0.0.0.0".equals(bindHost))
            bindHost = sock.getInetAddress().getHostAddress();
        bindPort = r.getPort();
    }

    /**
     * @return The address the proxy listens on
     */
    public String getHost() {
        return bindHost;
    }

    /**
     * @return The port the proxy listens on
     */
    @Override
    public int getLocalPort() {
        return bindPort;
    }

    /**
     * Waits for the peer to connect to the proxy, and returns the relayed connection.
     */
    @Override
    public Socket accept() throws IOException {
        sock.acceptReply();
        return sock;
    }

    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        sock.setSoTimeout(timeout);
    }

    @Override
    public void close() throws IOException {
        sock.close();
        super.close();
    }
}
