package com.tibco.ax.fw.runtime.transport.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A client socket bound to a given local address that connects either directly, with a connect
 * timeout, or through a proxy, which is asked to open the connection to the destination.
 */
public class SocketPlus extends Socket {

    /**
     * Connects directly.
     * 
     * @param timeout connect timeout in ms, 0 for none
     */
    public SocketPlus(String host, int port, InetAddress localAddr, int localPort, long timeout)
            throws IOException {
        super();
        bind(new InetSocketAddress(localAddr, localPort));
        connect(new InetSocketAddress(host, port), (int) Math.min(timeout, Integer.MAX_VALUE));
    }

    /**
     * Connects through the proxy, or directly when proxy is null.
     */
    public SocketPlus(String host, int port, InetAddress localAddr, int localPort, Proxy proxy)
            throws IOException {
        super();
        bind(new InetSocketAddress(localAddr, localPort));
        if (proxy == null) {
            connect(new InetSocketAddress(host, port));
        } else {
            connect(new InetSocketAddress(proxy.getAddress(), proxy.getPort()));
            proxy.connect(this, host, port);
        }
    }
}
