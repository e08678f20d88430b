package com.tibco.ax.fw.runtime.socks;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * What the SOCKS4 and SOCKS5 proxies share: where the proxy is, the time allowed, and the
 * requests a {@link SocksSocket} sends through it.
 */
public abstract class SocksProxyBase {

    private String proxyHost;
    private int proxyPort;
    private int timeout = 0;

    /**
     * @throws UnknownHostException If the proxy host cannot be resolved
     */
    protected SocksProxyBase(String host, int port) throws UnknownHostException {
        InetAddress.getByName(host);
        this.proxyHost = host;
        this.proxyPort = port;
    }

    /**
     * Sets the time allowed to connect to the proxy and for each read from it.
     *
     * @param timeout In ms, 0 for none
     */
    public void setTimeout(long timeout) {
        this.timeout = (int) Math.max(0, Math.min(timeout, Integer.MAX_VALUE));
    }

    public String getHost() {
        return proxyHost;
    }

    public int getPort() {
        return proxyPort;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Sends a request on a connection to the proxy and reads the proxy's reply.
     *
     * @param s The connection to the proxy
     * @param command {@link ProxyMessage#CMD_CONNECT} or {@link ProxyMessage#CMD_BIND}
     * @param host The destination host
     * @param port The destination port
     * @return The reply, with the address the proxy bound
     * @throws SocksException If the proxy refuses the request
     */
    abstract ProxyMessage request(Socket s, int command, String host, int port) throws IOException;

    /**
     * Reads the second reply of a BIND request, sent when the peer has connected.
     */
    abstract ProxyMessage readReply(Socket s) throws IOException;
}
