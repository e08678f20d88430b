package com.tibco.ax.fw.runtime.socks;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * A SOCKS request or reply in the wire format of version 4 (with the 4a host name extension) or
 * version 5 (RFC 1928).
 */
public class ProxyMessage {

    public static final int SOCKS_V4 = 4;
    public static final int SOCKS_V5 = 5;

    public static final int CMD_CONNECT = 1;
    public static final int CMD_BIND = 2;

    private static final int ATYP_IPV4 = 1;
    private static final int ATYP_DOMAIN = 3;
    private static final int ATYP_IPV6 = 4;

    private int version;
    private int command;
    private InetAddress ip;
    private String host;
    private int port;
    private String user;

    /**
     * @param version {@link #SOCKS_V4} or {@link #SOCKS_V5}
     * @param command The command of a request, or the status of a reply
     * @param ip The address, or null to send the host name
     * @param host The host name, used when ip is null
     * @param port The port
     */
    public ProxyMessage(int version, int command, InetAddress ip, String host, int port) {
        this.version = version;
        this.command = command;
        this.ip = ip;
        this.host = host;
        this.port = port;
    }

    /**
     * Sets the user id of a version 4 request.
     */
    public void setUser(String user) {
        this.user = user;
    }

    public int getVersion() {
        return version;
    }

    public int getCommand() {
        return command;
    }

    public InetAddress getInetAddress() {
        return ip;
    }

    /**
     * @return The address as text, or the host name when there is no address
     */
    public String getHost() {
        return ip != null ? ip.getHostAddress() : host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Writes this message as a request, in one piece: some proxies read a request with a single
     * receive.
     */
    public void write(OutputStream out) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] name = host == null ? new byte[0] : host.getBytes("US-ASCII");
        if (version == SOCKS_V4) {
            byte[] uid = user == null ? new byte[0] : user.getBytes("US-ASCII");
            byte[] addr;
            if (ip != null) {
                addr = ip.getAddress();
                if (addr.length != 4)
                    throw new SocksException("SOCKS4 takes only IPv4 addresses: " + ip.getHostAddress());
            } else {
                // SOCKS4a: 0.0.0.x with x non-zero, the host name follows the user id
                addr = new byte[] { 0, 0, 0, 1 };
            }
            os.write(new byte[] { SOCKS_V4, (byte) command, (byte) (port >> 8), (byte) port });
            os.write(addr);
            os.write(uid);
            os.write(0);
            if (ip == null) {
                os.write(name);
                os.write(0);
            }
        } else {
            os.write(new byte[] { SOCKS_V5, (byte) command, 0 });
            if (ip != null) {
                byte[] addr = ip.getAddress();
                os.write(addr.length == 4 ? ATYP_IPV4 : ATYP_IPV6);
                os.write(addr);
            } else {
                if (name.length > 255)
                    throw new SocksException("Host name too long for SOCKS5: " + host);
                os.write(ATYP_DOMAIN);
                os.write(name.length);
                os.write(name);
            }
            os.write(new byte[] { (byte) (port >> 8), (byte) port });
        }
        os.writeTo(out);
        out.flush();
    }

    /**
     * Reads a reply of the given version. Its command is the status the proxy returned.
     */
    public static ProxyMessage readReply(InputStream is, int version) throws IOException {
        if (version == SOCKS_V4) {
            // VN(0) CD DSTPORT(2) DSTIP(4)
            byte[] b = readFully(is, 8);
            if (b[0] != 0)
                throw new SocksException("Reply from SOCKS4 proxy has bad version " + b[0]);
            byte[] addr = new byte[4];
            System.arraycopy(b, 4, addr, 0, 4);
            return new ProxyMessage(SOCKS_V4, b[1] & 0xff, InetAddress.getByAddress(addr), null,
                    ((b[2] & 0xff) << 8) | (b[3] & 0xff));
        }
        // VER REP RSV ATYP BND.ADDR BND.PORT
        byte[] b = readFully(is, 4);
        if (b[0] != SOCKS_V5)
            throw new SocksException("Reply from SOCKS5 proxy has bad version " + b[0]);
        InetAddress ip = null;
        String host = null;
        if (b[3] == ATYP_IPV4) {
            ip = InetAddress.getByAddress(readFully(is, 4));
        } else if (b[3] == ATYP_IPV6) {
            ip = InetAddress.getByAddress(readFully(is, 16));
        } else if (b[3] == ATYP_DOMAIN) {
            host = new String(readFully(is, readFully(is, 1)[0] & 0xff), "US-ASCII");
        } else {
            throw new SocksException("Reply from SOCKS5 proxy has bad address type " + b[3]);
        }
        byte[] p = readFully(is, 2);
        return new ProxyMessage(SOCKS_V5, b[1] & 0xff, ip, host, ((p[0] & 0xff) << 8) | (p[1] & 0xff));
    }

    /**
     * Reads exactly n bytes.
     */
    static byte[] readFully(InputStream is, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = is.read(b, off, n - off);
            if (r < 0)
                throw new EOFException("SOCKS proxy closed the connection");
            off += r;
        }
        return b;
    }
}
