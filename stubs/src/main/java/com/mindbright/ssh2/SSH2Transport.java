// Stand-in for MindTerm's SSH2Transport (not on Maven Central): an SSH2 transport over a connected socket, handed on to a JSch session.
package com.mindbright.ssh2;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.Identity;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;
import com.mindbright.nio.NetworkConnection;
import com.mindbright.util.Log;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SSH2Transport {
    private final NetworkConnection mNetConn;
    private final SSH2Preferences mPrefs;
    private final SSH2TransportEventAdapter mHandler;
    private Log mLog;
    private Session mSession;
    private boolean mHostAccepted;

    public SSH2Transport(NetworkConnection conn, SSH2Preferences prefs, SSH2TransportEventAdapter handler,
            SecureRandomAndPad rand) {
        // rand is ignored; JSch draws its own random values for key exchange and padding.
        mNetConn = conn;
        mPrefs = prefs;
        mHandler = handler;
    }

    public void setLog(Log log) {
        mLog = log;
    }

    /**
     * Always null: JSch does not give out the session identifier.
     */
    public byte[] getSessionId() {
        return null;
    }

    public boolean isConnected() {
        return mSession != null && mSession.isConnected();
    }

    public SSH2TransportEventAdapter getEventHandler() {
        return mHandler;
    }

    public void normalDisconnect(String description) {
        if (mSession != null) {
            mSession.disconnect();
        }
        mHandler.normalDisconnect(this, description, "");
    }

    Session getSession() {
        return mSession;
    }

    /**
     * Key exchange, host key check through the event handler, then user authentication with the
     * authenticator's modules in order.
     */
    void connect(SSH2Authenticator auth) throws SSH2Exception, IOException {
        JSch jsch = new JSch();
        Socket socket = mNetConn.getSocket();
        Session session;
        try {
            session = jsch.getSession(auth.getUsername(), socket.getInetAddress().getHostAddress(), socket.getPort());
            for (SSH2AuthModule m : auth.getModules()) {
                // Only public key and password modules reach JSch and any other module type is
                // dropped, whereas MindTerm tries every module the authenticator holds.
                if (m instanceof SSH2AuthPublicKey) {
                    jsch.addIdentity(new SignatureIdentity(((SSH2AuthPublicKey) m).getSignature()), null);
                } else if (m instanceof SSH2AuthPassword) {
                    session.setPassword(((SSH2AuthPassword) m).getPassword());
                }
            }
            session.setProxy(new ConnectedSocket());
            session.setHostKeyRepository(new HandlerHostKeys());
            session.setUserInfo(new NoPrompts());
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("PreferredAuthentications", auth.getMethods());
            session.setConfig("server_host_key", hostKeyAlgorithms(mPrefs.getPreference("server-host-key-algorithms")));
            session.setConfig("cipher.c2s", names(mPrefs.getPreference("enc-algorithms-cli2srv")));
            session.setConfig("cipher.s2c", names(mPrefs.getPreference("enc-algorithms-srv2cli")));
            session.setConfig("mac.c2s", names(mPrefs.getPreference("mac-algorithms-cli2srv")));
            session.setConfig("mac.s2c", names(mPrefs.getPreference("mac-algorithms-srv2cli")));
            session.setConfig("compression.c2s", names(mPrefs.getPreference("comp-algorithms-cli2srv")));
            session.setConfig("compression.s2c", names(mPrefs.getPreference("comp-algorithms-srv2cli")));
            session.setTimeout(socket.getSoTimeout());
            if (mLog != null) {
                session.setLogger(new LogBridge(mLog));
            }
        } catch (JSchException e) {
            throw new SSH2Exception(e.getMessage());
        }
        mSession = session;
        try {
            session.connect();
        } catch (JSchException e) {
            String msg = String.valueOf(e.getMessage());
            if (mHostAccepted && (msg.startsWith("Auth") || msg.contains("USERAUTH"))) {
                reportPeer(session);
                // Failure is reported once for the whole attempt, naming every configured method
                // with partial success false and then calling noMoreMethods, instead of once per
                // server answer as in MindTerm.
                auth.authFailure(auth.getMethods(), false);
                auth.noMoreMethods();
                throw new SSH2Exception("Authentication failed: " + msg);
            }
            if (e.getCause() instanceof IOException) {
                throw new IOException(msg);
            }
            throw new SSH2Exception(msg);
        }
        // The peer version and kexComplete reach the handler only after JSch has finished key
        // exchange and authentication together, whereas MindTerm reports them before
        // authentication starts. A connect that fails for any reason other than authentication
        // after an accepted host key reports neither.
        reportPeer(session);
        auth.authSuccess(auth.getMethods());
    }

    private void reportPeer(Session session) {
        String version = String.valueOf(session.getServerVersion());
        // "SSH-2.0-OpenSSH_9.6" gives protocol 2.0 and package "OpenSSH_9.6"
        String[] parts = version.split("-", 3);
        String[] proto = parts.length > 1 ? parts[1].split("\\.") : new String[0];
        mHandler.gotPeerVersion(this, version, proto.length > 0 ? parseInt(proto[0]) : 0,
                proto.length > 1 ? parseInt(proto[1]) : 0, parts.length > 2 ? parts[2] : "");
        mHandler.kexComplete(this);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Host key types to signature names: an RSA key may be verified with rsa-sha2-512/256 too.
     */
    private static String hostKeyAlgorithms(String list) {
        StringBuilder sb = new StringBuilder();
        for (String a : SSH2ListUtil.arrayFromList(list)) {
            sb.append(sb.length() == 0 ? "" : ",").append("ssh-rsa".equals(a) ? "rsa-sha2-512,rsa-sha2-256,ssh-rsa" : a);
        }
        return sb.toString();
    }

    /**
     * Algorithm names as JSch knows them.
     */
    private static String names(String list) {
        StringBuilder sb = new StringBuilder();
        for (String a : SSH2ListUtil.arrayFromList(list)) {
            String n = "des3-cbc".equals(a) ? "3des-cbc" : "zlibopenssh".equals(a) ? "zlib@openssh.com" : a;
            sb.append(sb.length() == 0 ? "" : ",").append(n);
        }
        return sb.toString();
    }

    /** The socket the network connection already opened, directly or through a proxy. */
    private class ConnectedSocket implements Proxy {
        public void connect(SocketFactory factory, String host, int port, int timeout) {
        }

        public InputStream getInputStream() {
            try {
                return mNetConn.getSocket().getInputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        public OutputStream getOutputStream() {
            try {
                return mNetConn.getSocket().getOutputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        public Socket getSocket() {
            return mNetConn.getSocket();
        }

        public void close() {
            try {
                mNetConn.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Host keys are judged by the event handler alone. */
    private class HandlerHostKeys implements HostKeyRepository {
        public int check(String host, byte[] key) {
            boolean ok;
            try {
                SSH2Signature sig = SSH2Signature.getInstance(new String(key, 4, key[3] & 0xff, "US-ASCII"));
                sig.setPublicKey(SSH2Signature.decodePublicKey(key));
                ok = mHandler.kexAuthenticateHost(SSH2Transport.this, sig);
            } catch (Exception e) {
                ok = false;
            }
            mHostAccepted = ok;
            return ok ? OK : NOT_INCLUDED;
        }

        public void add(HostKey hostkey, UserInfo ui) {
        }

        public void remove(String host, String type) {
        }

        public void remove(String host, String type, byte[] key) {
        }

        public String getKnownHostsRepositoryID() {
            return "SSH2TransportEventAdapter";
        }

        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        public HostKey[] getHostKey(String host, String type) {
            return new HostKey[0];
        }
    }

    /** Answers no question: what is not configured is not asked for. */
    private static class NoPrompts implements UserInfo {
        public String getPassphrase() {
            return null;
        }

        public String getPassword() {
            return null;
        }

        public boolean promptPassword(String message) {
            return false;
        }

        public boolean promptPassphrase(String message) {
            return false;
        }

        public boolean promptYesNo(String message) {
            return false;
        }

        public void showMessage(String message) {
        }
    }

    /** Signs user authentication requests with the prepared signature. */
    private static class SignatureIdentity implements Identity {
        private final SSH2Signature mSig;

        SignatureIdentity(SSH2Signature sig) {
            mSig = sig;
        }

        public boolean setPassphrase(byte[] passphrase) {
            return true;
        }

        public byte[] getPublicKeyBlob() {
            return mSig.getPublicKeyBlob();
        }

        public byte[] getSignature(byte[] data) {
            return getSignature(data, mSig.getAlgorithmName());
        }

        public byte[] getSignature(byte[] data, String alg) {
            try {
                return mSig.sign(data, alg);
            } catch (SSH2Exception e) {
                return null;
            }
        }

        public String getAlgName() {
            return mSig.getAlgorithmName();
        }

        public String getName() {
            return "publickey:" + mSig.getAlgorithmName();
        }

        public boolean isEncrypted() {
            return false;
        }

        public void clear() {
        }
    }

    /** JSch log levels onto the MindTerm levels, 7 = debug down to 2 = critical. */
    private static class LogBridge implements Logger {
        private final Log mLog;

        LogBridge(Log log) {
            mLog = log;
        }

        public boolean isEnabled(int level) {
            return mLog.isEnabled(toLevel(level));
        }

        public void log(int level, String message) {
            if (level == DEBUG) {
                mLog.debug("SSH2Transport", message);
            } else if (level == INFO) {
                mLog.info("SSH2Transport", message);
            } else if (level == WARN) {
                mLog.warning("SSH2Transport", message);
            } else {
                mLog.error("SSH2Transport", "connect", message);
            }
        }

        private static int toLevel(int level) {
            return level == DEBUG ? 7 : level == INFO ? 6 : level == WARN ? 4 : level == ERROR ? 3 : 2;
        }
    }
}
