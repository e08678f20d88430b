package com.tibco.ax.fw.runtime.socks;

import java.io.IOException;
import java.net.Socket;

/**
 * The client side of a SOCKS5 authentication method (RFC 1928, section 3).
 */
public interface Authentication {

    /**
     * Runs the sub-negotiation of the method the proxy selected on the connection to the proxy.
     *
     * @param methodId The method id the proxy selected
     * @param proxySocket The connection to the proxy
     * @throws IOException If the proxy refuses the credentials or the connection fails
     */
    public void doSocksAuthentication(int methodId, Socket proxySocket) throws IOException;
}
