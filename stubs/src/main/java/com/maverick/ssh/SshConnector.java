// Stand-in for the Maverick SSH library's SshConnector (commercial, not on Maven Central): starts an SSH2 session over a transport, handed on to JSch.
package com.maverick.ssh;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh2.Ssh2Context;
import com.mindbright.ssh2.SSH2Signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SshConnector {
    private final Ssh2Context mContext = new Ssh2Context();

    public static SshConnector createInstance() throws SshException {
        return new SshConnector();
    }

    /** The context of SSH protocol version 2, the only one there is. */
    public Ssh2Context getContext(int version) throws SshException {
        if (version != 2) {
            throw new SshException("Unsupported SSH protocol version: " + version);
        }
        return mContext;
    }

    /**
     * Key exchange, host key check by the context's verification, then user authentication by
     * public key with the keys the session was given (none here).
     */
    public Session connect(final SshTransport transport, String username) throws SshException {
        try {
            Session session = new JSch().getSession(username, transport.getHost(), 22);
            session.setProxy(new Proxy() {
                public void connect(SocketFactory factory, String host, int port, int timeout) {
                }

                public InputStream getInputStream() {
                    try {
                        return transport.getInputStream();
                    } catch (IOException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }

                public OutputStream getOutputStream() {
                    try {
                        return transport.getOutputStream();
                    } catch (IOException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }

                public Socket getSocket() {
                    return transport instanceof Socket ? (Socket) transport : null;
                }

                public void close() {
                    try {
                        transport.close();
                    } catch (IOException e) {
                        // already closed
                    }
                }
            });
            session.setHostKeyRepository(new VerifiedHostKeys(transport.getHost()));
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("server_host_key", mContext.getPublicKeys());
            session.setConfig("PreferredAuthentications", "publickey");
            // JSch's connect runs key exchange and user authentication in one call, so this stub
            // hands back an authenticated JSch Session, whereas Maverick's connect returns an
            // SshClient after key exchange and leaves authentication to a later authenticate call.
            session.connect();
            return session;
        } catch (JSchException e) {
            throw new SshException(e.getMessage());
        }
    }

    private class VerifiedHostKeys implements HostKeyRepository {
        private final String mHost;

        VerifiedHostKeys(String host) {
            mHost = host;
        }

        public int check(String host, byte[] key) {
            HostKeyVerification v = mContext.getHostKeyVerification();
            try {
                boolean ok = v == null || v.verifyHost(mHost, new SshPublicKey(SSH2Signature.decodePublicKey(key)));
                return ok ? OK : NOT_INCLUDED;
            } catch (Exception e) {
                return NOT_INCLUDED;
            }
        }

        public void add(HostKey hostkey, UserInfo ui) {
        }

        public void remove(String host, String type) {
        }

        public void remove(String host, String type, byte[] key) {
        }

        public String getKnownHostsRepositoryID() {
            return "HostKeyVerification";
        }

        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        public HostKey[] getHostKey(String host, String type) {
            return new HostKey[0];
        }
    }
}
