/*
 * Opens a connection through a SOCKS version 5 proxy on the socket it is given: method selection,
 * an optional user and password exchange, then a CONNECT request whose reply must report success.
 * The two connect overloads differ only in how they encode the destination, as a 4- or 16-byte
 * address or as a length-prefixed host name, and both hand off to doConnect.
 * gatherDefaultProxyInfo builds an instance from system properties, or returns null when no proxy
 * host is set or construction fails.
 */
package com.tibco.ax.fw.runtime.transport.proxy;

import com.tibco.ax.fw.runtime.outbound.transport.http.HttpUtilities;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class defines a SOCKS Version 5 Proxy (RFC 1928), with no authentication or user name and
 * password authentication (RFC 1929). The destination host name is passed to the proxy to
 * resolve.
 */
public class SOCKS5Proxy extends Proxy {
    /**
     * Wire values of the protocol fields that doConnect writes and checks.
     */
    private static final byte SOCKS5_VERSION = (byte)5;
    private static final byte METHOD_NONE = (byte)0;
    private static final byte METHOD_USERPWD = (byte)2;
    private static final byte METHOD_NOT_ACCEPTABLE = (byte)0xFF;
    private static final byte USERPWD_VERSION = (byte)1;
    private static final byte COMMAND_CONNECT = (byte)1;
    private static final byte ATYP_IPV4 = (byte)1;
    private static final byte ATYP_DOMAIN = (byte)3;
    private static final byte ATYP_IPV6 = (byte)4;
    private static final byte REPLY_SUCCEEDED = (byte)0;

    /**
     * A null userid means only "no authentication" is offered; with a user but no password,
     * password is an empty array, so its length byte is 0.
     */
    private byte[] userid = null;
    private byte[] password = null;

    public SOCKS5Proxy(String host, int port, String userId, String password) throws UnknownHostException {
        super(host, port);
        // An empty user id counts as no user.
        if (userId != null && userId.length() > 0) {
            this.userid = userId.getBytes();
            this.password = (password == null) ? new byte[0] : password.getBytes();
        }
    }

    /**
     * Gathers proxy settings
     * @return A Proxy object representing defined SOCKS V5 info. or null if no SOCKS V5 setting is defined.
     */
    protected static Proxy gatherDefaultProxyInfo() {
    	String host = System.getProperty("socks5ProxyHost");
    	if (host == null || host.length() == 0)
    		return null;
    	try {
	    	return new SOCKS5Proxy(
	    		host,
	    		parsePortNumber(System.getProperty("socks5ProxyPort")),
	    		System.getProperty("socks5ProxyUserId"),
	    		System.getProperty("socks5ProxyPassword"));
	    } catch (Exception ex) {
	    	// A failure is printed and ends in null, the same result as no SOCKS5 setting.
	    	System.out.println("? Gathering SOCKS5 info failed. Ignore all SOCKS5 setting.");
	    	String msg = ex.getMessage();
	    	System.out.println("? " + ex.getClass().getName() + (msg == null ? "" : (" - " + msg)));
	    	return null;
	    }
    }

    @Override
    protected void connect(Socket sock, InetAddress address, int port) throws IOException {
    	byte[] addr = address.getAddress();
    	// A 4-byte address is sent as IPv4, any other length as IPv6 (16 bytes).
    	doConnect(sock, (addr.length == 4) ? ATYP_IPV4 : ATYP_IPV6, addr, port);
    }

    @Override
    protected void connect(Socket sock, String host, int port) throws IOException {
    	byte[] name = host.getBytes("US-ASCII");
    	if (name.length > 255)
    		throw new IOException("Host name too long for SOCKS5: " + host);
    	// The name is sent with a leading length byte, so "abc" becomes {3, 'a', 'b', 'c'}; that
    	// byte caps names at 255.
    	byte[] addr = new byte[name.length + 1];
    	addr[0] = (byte) name.length;
    	System.arraycopy(name, 0, addr, 1, name.length);
    	doConnect(sock, ATYP_DOMAIN, addr, port);
    }

	private void doConnect(Socket sock, byte atyp, byte[] addr, int port) throws IOException {
		// Buffering lets each message leave in one piece on flush.
		OutputStream os = new BufferedOutputStream(sock.getOutputStream());
		InputStream is = sock.getInputStream();

		// method selection: offer user/password only when a user is set
		if (userid == null) {
			// Greeting is VER NMETHODS METHODS: {5, 1, 0} without a user, {5, 2, 0, 2} with one.
			os.write(new byte[] { SOCKS5_VERSION, 1, METHOD_NONE });
		} else {
			os.write(new byte[] { SOCKS5_VERSION, 2, METHOD_NONE, METHOD_USERPWD });
		}
		os.flush();
		// The server answers with VER and the chosen method.
		byte[] b = HttpUtilities.readUntilLength(is, 2);
		if (b[0] != SOCKS5_VERSION)
			throw new IOException("Reply from SOCKS5 server has bad version " + b[0]);
		if (b[1] == METHOD_USERPWD && userid != null) {
			// User and password request: version 1, user length and bytes, password length and
			// bytes; the reply's second byte is 0 on success.
			os.write(USERPWD_VERSION);
			os.write(userid.length);
			os.write(userid);
			os.write(password.length);
			os.write(password);
			os.flush();
			b = HttpUtilities.readUntilLength(is, 2);
			if (b[1] != 0)
				throw new IOException("SOCKS5 server rejected user " + new String(userid));
		} else if (b[1] == METHOD_NOT_ACCEPTABLE) {
			throw new IOException("SOCKS5 server accepts none of the offered authentication methods");
		} else if (b[1] != METHOD_NONE) {
			throw new IOException("SOCKS5 server selected unsupported authentication method " + b[1]);
		}

		// connect request: VER CMD RSV ATYP DST.ADDR DST.PORT
		os.write(new byte[] { SOCKS5_VERSION, COMMAND_CONNECT, 0, atyp });
		os.write(addr);
		// The port goes in network byte order: 8080 is sent as 0x1F, 0x90.
		os.write((port >> 8) & 0x0ff);
		os.write(port & 0x0ff);
		os.flush();

		// reply: VER REP RSV ATYP BND.ADDR BND.PORT; the bound address is read and dropped
		b = HttpUtilities.readUntilLength(is, 4);
		if (b[0] != SOCKS5_VERSION)
			throw new IOException("Reply from SOCKS5 server has bad version " + b[0]);
		if (b[1] != REPLY_SUCCEEDED)
			throw new IOException("SOCKS5 error - code = " + b[1]);
		int len;
		// The bound address length depends on its type: 4 for IPv4, 16 for IPv6, otherwise one
		// length byte followed by the name.
		if (b[3] == ATYP_IPV4) {
			len = 4;
		} else if (b[3] == ATYP_IPV6) {
			len = 16;
		} else {
			len = HttpUtilities.readUntilLength(is, 1)[0] & 0x0ff;
		}
		// The extra 2 bytes are the bound port; for IPv4, 6 bytes are read after the 4-byte
		// header, so no reply bytes are left on the stream.
		HttpUtilities.readUntilLength(is, len + 2);
	}
}
