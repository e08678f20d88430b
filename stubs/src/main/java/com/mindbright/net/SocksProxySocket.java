// Stand-in for MindTerm's SocksProxySocket (not on Maven Central): opens a connection through a SOCKS4 or SOCKS5 proxy.
package com.mindbright.net;

import com.mindbright.nio.NetworkConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocksProxySocket {

    /**
     * SOCKS4 CONNECT. A host that does not resolve here to IPv4 is
     * sent by name as SOCKS4a.
     */
    public static NetworkConnection getSocks4Proxy(String host, int port, String proxyHost, int proxyPort,
            String userId) throws IOException {
        Socket s = new Socket(proxyHost, proxyPort);
        try {
            byte[] ip = null;
            try {
                InetAddress a = InetAddress.getByName(host);
                if (a instanceof Inet4Address) {
                    ip = a.getAddress();
                }
            } catch (UnknownHostException e) {
                // left to the proxy to resolve
            }
            OutputStream out = s.getOutputStream();
            out.write(new byte[] { 4, 1, (byte) (port >> 8), (byte) port });
            out.write(ip != null ? ip : new byte[] { 0, 0, 0, 1 });
            out.write((userId == null ? "" : userId).getBytes("ISO-8859-1"));
            out.write(0);
            if (ip == null) {
                out.write(host.getBytes("ISO-8859-1"));
                out.write(0);
            }
            out.flush();
            byte[] reply = new byte[8];
            new DataInputStream(s.getInputStream()).readFully(reply);
            if (reply[1] != 90) {
                throw new IOException("SOCKS4 proxy refused the connection to " + host + ":" + port + " (code "
                        + (reply[1] & 0xff) + ")");
            }
            return new NetworkConnection(s);
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    /**
     * SOCKS5 CONNECT (RFC 1928) by host name, offering no authentication and username/password
     * (RFC 1929); the credentials are asked from auth only when the proxy picks the latter.
     */
    public static NetworkConnection getSocks5Proxy(String host, int port, String proxyHost, int proxyPort,
            ProxyAuthenticator auth) throws IOException {
        Socket s = new Socket(proxyHost, proxyPort);
        try {
            OutputStream out = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            out.write(auth == null ? new byte[] { 5, 1, 0 } : new byte[] { 5, 2, 0, 2 });
            out.flush();
            byte[] choice = new byte[2];
            in.readFully(choice);
            if (choice[1] == 2 && auth != null) {
                byte[] user = auth.getProxyUsername("SOCKS5", null).getBytes("UTF-8");
                byte[] pwd = auth.getProxyPassword("SOCKS5", null).getBytes("UTF-8");
                out.write(1);
                out.write(user.length);
                out.write(user);
                out.write(pwd.length);
                out.write(pwd);
                out.flush();
                byte[] status = new byte[2];
                in.readFully(status);
                if (status[1] != 0) {
                    throw new IOException("SOCKS5 proxy authentication failed");
                }
            } else if (choice[1] != 0) {
                throw new IOException("SOCKS5 proxy accepts none of the offered authentication methods");
            }
            byte[] name = host.getBytes("ISO-8859-1");
            out.write(new byte[] { 5, 1, 0, 3, (byte) name.length });
            out.write(name);
            out.write(new byte[] { (byte) (port >> 8), (byte) port });
            out.flush();
            byte[] head = new byte[4];
            in.readFully(head);
            if (head[1] != 0) {
                throw new IOException("SOCKS5 proxy refused the connection to " + host + ":" + port + " (code "
                        + (head[1] & 0xff) + ")");
            }
            int skip = head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte();
            in.readFully(new byte[skip + 2]);
            return new NetworkConnection(s);
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }
}
