package com.tibco.ax.fw.runtime.socks;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A SOCKS version 4 proxy. A destination the client can resolve to an IPv4 address is sent by
 * address; any other is sent by name for the proxy to resolve (SOCKS4a).
 */
public class Socks4Proxy extends SocksProxyBase {

    private static final int REQUEST_GRANTED = 90;
    private static final int REQUEST_REJECTED_NO_IDENTD = 92;
    private static final int REQUEST_REJECTED_DIFF_IDENTS = 93;

    private String user;

    /**
     * @param user The user id sent with each request, or null for none
     */
    public Socks4Proxy(String host, int port, String user) throws UnknownHostException {
        super(host, port);
        this.user = user;
    }

    @Override
    ProxyMessage request(Socket s, int command, String host, int port) throws IOException {
        // SOCKS4 carries only IPv4 addresses: without one the name goes to the proxy (4a)
        InetAddress ip = null;
        try {
            InetAddress[] all = InetAddress.getAllByName(host);
            for (int i = 0; i < all.length && ip == null; i++) {
                if (all[i] instanceof Inet4Address)
                    ip = all[i];
            }
        } catch (UnknownHostException e) {
            ip = null;
        }
        ProxyMessage req = new ProxyMessage(ProxyMessage.SOCKS_V4, command, ip, host, port);
        req.setUser(user);
        req.write(s.getOutputStream());
        return readReply(s);
    }

    @Override
    ProxyMessage readReply(Socket s) throws IOException {
        ProxyMessage reply = ProxyMessage.readReply(s.getInputStream(), ProxyMessage.SOCKS_V4);
        switch (reply.getCommand()) {
        case REQUEST_GRANTED:
            return reply;
        case REQUEST_REJECTED_NO_IDENTD:
            throw new SocksException("SOCKS4 proxy cannot connect to identd");
        case REQUEST_REJECTED_DIFF_IDENTS:
            throw new SocksException("User id '" + user + "' does not match identd name");
        default:
            throw new SocksException("SOCKS4 proxy rejected the request, code " + reply.getCommand());
        }
    }
}
