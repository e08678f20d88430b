package com.tibco.ax.fw.runtime.socks;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A socket connected to a destination through a SOCKS proxy: the socket is the connection to the
 * proxy, which relays it once it has granted the request.
 */
public class SocksSocket extends Socket {

    private SocksProxyBase proxy;
    private ProxyMessage reply;

    /**
     * Connects to host:port through the proxy.
     *
     * @throws SocksException If the proxy cannot be reached or refuses the connection
     */
    public SocksSocket(SocksProxyBase p, String host, int port) throws SocksException,
            UnknownHostException {
        this(p, ProxyMessage.CMD_CONNECT, host, port);
    }

    SocksSocket(SocksProxyBase p, int command, String host, int port) throws SocksException,
            UnknownHostException {
        super();
        this.proxy = p;
        try {
            connect(new InetSocketAddress(p.getHost(), p.getPort()), p.getTimeout());
            setSoTimeout(p.getTimeout());
            reply = p.request(this, command, host, port);
        } catch (UnknownHostException e) {
            closeQuietly();
            throw e;
        } catch (SocksException e) {
            closeQuietly();
            throw e;
        } catch (IOException e) {
            closeQuietly();
            throw new SocksException("SOCKS proxy " + p.getHost() + ":" + p.getPort() + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * @return The last reply of the proxy
     */
    ProxyMessage getReply() {
        return reply;
    }

    /**
     * Waits for the second reply of a BIND request.
     */
    void acceptReply() throws IOException {
        reply = proxy.readReply(this);
    }

    private void closeQuietly() {
        try {
            close();
        } catch (IOException e) {
            // nothing more to do
        }
    }
}
