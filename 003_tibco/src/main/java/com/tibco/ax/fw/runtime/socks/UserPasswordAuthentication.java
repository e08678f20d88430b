/*
 * Performs the RFC 1929 sub-negotiation on a socket already connected to the proxy. The name and
 * password are encoded as UTF-8 and packed with their lengths into one request, and the status
 * byte of the proxy's reply decides whether the log-on succeeded.
 */
package com.tibco.ax.fw.runtime.socks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * SOCKS5 username/password authentication, method 2 (RFC 1929).
 */
public class UserPasswordAuthentication implements Authentication {

    public static final int METHOD_ID = 2;

    private String userName;
    private String password;

    /**
     * A null user name or password is sent as an empty one.
     */
    public UserPasswordAuthentication(String userName, String password) {
        this.userName = userName == null ? "" : userName;
        this.password = password == null ? "" : password;
    }

    @Override
    public void doSocksAuthentication(int methodId, Socket proxySocket) throws IOException {
        byte[] user = userName.getBytes("UTF-8");
        byte[] pass = password.getBytes("UTF-8");
        // Each length travels in a single byte, so more than 255 bytes cannot be encoded. For
        // example, a 3-byte name with a 4-byte password gives a 10-byte request.
        if (user.length > 255 || pass.length > 255)
            throw new SocksException("SOCKS5 user name or password longer than 255 bytes");
        OutputStream os = proxySocket.getOutputStream();
        // VER(1) ULEN UNAME PLEN PASSWD
        byte[] req = new byte[3 + user.length + pass.length];
        // Version 1 of the sub-negotiation, not the SOCKS version 5.
        req[0] = 1;
        req[1] = (byte) user.length;
        System.arraycopy(user, 0, req, 2, user.length);
        req[2 + user.length] = (byte) pass.length;
        System.arraycopy(pass, 0, req, 3 + user.length, pass.length);
        os.write(req);
        os.flush();
        // VER STATUS, where status 0 is success
        byte[] reply = ProxyMessage.readFully(proxySocket.getInputStream(), 2);
        // Any non-zero status in the second byte refuses the log-on; the first byte, the version,
        // is not checked.
        if (reply[1] != 0)
            throw new SocksException("SOCKS5 proxy rejected user '" + userName + "'");
    }
}
