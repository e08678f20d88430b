package com.tibco.ax.fw.runtime.socks;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;

/**
 * A SOCKS version 5 proxy (RFC 1928). "No authentication" is always offered, with the methods
 * set by {@link #setAuthenticationMethod}.
 */
public class Socks5Proxy extends SocksProxyBase {

    private static final int METHOD_NONE = 0;
    private static final int NO_ACCEPTABLE_METHODS = 0xff;

    private static final String[] REPLY_TEXT = { "succeeded", "general SOCKS server failure",
            "connection not allowed by ruleset", "network unreachable", "host unreachable",
            "connection refused", "TTL expired", "command not supported",
            "address type not supported" };

    private Map<Integer, Authentication> methods = new TreeMap<Integer, Authentication>();
    private boolean resolveLocally = true;

    public Socks5Proxy(String host, int port) throws UnknownHostException {
        super(host, port);
    }

    /**
     * Offers an authentication method to the proxy.
     *
     * @param methodId The method id, such as 2 for username/password
     * @param auth The client side of the method
     */
    public void setAuthenticationMethod(int methodId, Authentication auth) {
        methods.put(Integer.valueOf(methodId), auth);
    }

    /**
     * @param local True to resolve destination names here and send addresses, false to send the
     *        names for the proxy to resolve
     */
    public void resolveAddrLocally(boolean local) {
        this.resolveLocally = local;
    }

    @Override
    ProxyMessage request(Socket s, int command, String host, int port) throws IOException {
        negotiate(s);
        InetAddress ip = (resolveLocally || isAddress(host)) ? InetAddress.getByName(host) : null;
        new ProxyMessage(ProxyMessage.SOCKS_V5, command, ip, host, port).write(s.getOutputStream());
        return readReply(s);
    }

    @Override
    ProxyMessage readReply(Socket s) throws IOException {
        ProxyMessage reply = ProxyMessage.readReply(s.getInputStream(), ProxyMessage.SOCKS_V5);
        int rep = reply.getCommand();
        if (rep != 0)
            throw new SocksException("SOCKS5 proxy: "
                    + (rep < REPLY_TEXT.length ? REPLY_TEXT[rep] : "error code " + rep));
        return reply;
    }

    /**
     * Method selection: VER NMETHODS METHODS, answered by VER METHOD.
     */
    private void negotiate(Socket s) throws IOException {
        OutputStream os = s.getOutputStream();
        byte[] req = new byte[3 + methods.size()];
        req[0] = ProxyMessage.SOCKS_V5;
        req[1] = (byte) (methods.size() + 1);
        req[2] = METHOD_NONE;
        int i = 3;
        for (Integer m : methods.keySet())
            req[i++] = m.byteValue();
        os.write(req);
        os.flush();
        byte[] b = ProxyMessage.readFully(s.getInputStream(), 2);
        if (b[0] != ProxyMessage.SOCKS_V5)
            throw new SocksException("Reply from SOCKS5 proxy has bad version " + b[0]);
        int method = b[1] & 0xff;
        if (method == METHOD_NONE)
            return;
        if (method == NO_ACCEPTABLE_METHODS)
            throw new SocksException("SOCKS5 proxy accepts none of the offered authentication methods");
        Authentication auth = methods.get(Integer.valueOf(method));
        if (auth == null)
            throw new SocksException("SOCKS5 proxy selected a method not offered: " + method);
        auth.doSocksAuthentication(method, s);
    }

    /**
     * True for an IPv4 or IPv6 literal, which needs no lookup.
     */
    private static boolean isAddress(String host) {
        return host.indexOf(':') >= 0 || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }
}
