package com.tibco.ax.fw.runtime.socks;

import java.io.IOException;

/**
 * Encapsulation an authentication method applies to relayed UDP datagrams (RFC 1928, section 7).
 */
public interface UDPEncapsulation {

    /**
     * @param data The datagram
     * @param out True for an outgoing datagram, false for an incoming one
     * @return The encapsulated, or decapsulated, datagram
     */
    public byte[] udpEncapsulate(byte[] data, boolean out) throws IOException;
}
