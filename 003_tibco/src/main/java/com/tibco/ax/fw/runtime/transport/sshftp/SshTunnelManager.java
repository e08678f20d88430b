package com.tibco.ax.fw.runtime.transport.sshftp;

import com.mindbright.net.ProxyAuthenticator;
import com.mindbright.net.SocksProxySocket;
import com.mindbright.nio.NetworkConnection;
import com.mindbright.ssh2.SSH2Connection;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2SFTP;
import com.mindbright.ssh2.SSH2SFTPClient;
import com.mindbright.ssh2.SSH2SimpleClient;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.util.Crypto;
import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCSSHFTPAuthConstant;
import com.tibco.ax.fw.cfg.common.BCSSHFTPCipherConstant;
import com.tibco.ax.fw.cfg.common.BCSSHFTPComprConstant;
import com.tibco.ax.fw.cfg.common.BCSSHFTPDigestConstant;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPublicKeyCredential;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Implements management of the sharing of SSH sessions among concurrent
 * SSH-FTP transfers.
 *
 * Used for both sending and receiving.
 *
 * Tunnel selection is affected by the following parameters:
 *     
 * (Principals)<BR>
 * bchost: the BC instance 
 * peer: the peer/destination and port
 * bcPartner: The BCPartner name (used to check whether caching is
 * disabled for this partner)
 * 
 * (Authentication and Transport)<BR>
 * authentication mode 
 * Username 
 * Password 
 * private key credential 
 * peer public key credential 
 * proxy
 * 
 * (SSH Cipher, MAC and compression) 
 */

class SshTunnelManager implements SshConstants {

    /**
     * Default maximum age constants. Used for SshTunnelManager.
     */
    public static final int DEFAULT_TUNNEL_MAXAGE = 120; /* minutes */

    /**
     * Constant for SSH session cache monitor
     */
    private static final int DEFAULT_CACHEMON = 120; /* seconds */

    /**
     * Constant for minimum allowable cache age
     */
    private static final int DEFAULT_MIN_MAXAGE = 1; /* minutes */

    /**
     * Static instance of cache SSH tunnel connections
     */
    private static Map mTunnels = new HashMap();

    /**
     * Synchronization object, to serialize SSH channel request,
     */
    private static Object mLock = new Object();

    /**
     * Whether the application is deployed without
     * unlimited jurisdiction support
     */
    private static boolean noUnlimitedJurisdiction = false;

    /**
     * Default SSH encryption algorithim from peer to client
     */
    private static String DEF_S2C = null;

    /**
     * Default SSH encryption algorithim from client to peer
     */
    private static String DEF_C2S = null;

    private BCTrace mTrace = TracerFactory.getTracer();

    private CacheTimer mTimer = null;

    private static int tunnel_age = DEFAULT_TUNNEL_MAXAGE;

    private static boolean overrideEOFmessage = false;

    static {
        //getting unrestricted key length detail
        noUnlimitedJurisdiction = RuntimeBootstrap.noUnlimitedJurisdiction();
        // Both defaults are computed once, when the class loads, and are used only when the cipher
        // is ANY. Under restricted jurisdiction, adjust throws if no default cipher of 128 bits or
        // less remains, and class initialisation then fails.
        DEF_C2S = adjust(SSH2Preferences.getDefaultProperties().getProperty(
                "enc-algorithms-cli2srv"));
        DEF_S2C = adjust(SSH2Preferences.getDefaultProperties().getProperty(
                "enc-algorithms-srv2cli"));
    }

    /**
     * The instance of SshTunnelManager
     */
    private static SshTunnelManager manager = null;

    /**
     * A static method to create a SshTunnelManager instance
     * 
     * @param maxage The SSH session cache maximum time.
     * 
     * @param overrideEOFmessage Whether to handle the FTP server EOF message
     * 
     * @return The SshTunnelManager instace
     */

    static synchronized SshTunnelManager getInstance(int maxage,boolean overrideEOFmessage) {
        // Only the first caller's maxage and overrideEOFmessage take effect. Later arguments are
        // ignored because the single instance already exists.
        if (manager == null) {
            manager = new SshTunnelManager(maxage,overrideEOFmessage);
        }
        return manager;
    }

    /**
     * Obtain the cache timer instance
     * 
     * @return The cache timer instance
     */
    CacheTimer getTimer() {
        return mTimer;
    }

    /**
     * Constructor with the argument of the SSH session maximum age.
     * 
     * @param maxage SSH session maximum age (idel time)
     */
    private SshTunnelManager(int maxage,boolean overrideEOFmessage) {
        // Ages at or below the minimum are clamped, e.g. 0 or -5 becomes 1 minute, while 30 stays
        // 30.
        int mage = maxage <= DEFAULT_MIN_MAXAGE ? DEFAULT_MIN_MAXAGE : maxage;
        // The monitor first runs 120 s after construction and then every 120 s.
        mTimer = new CacheTimer(DEFAULT_CACHEMON);
        // Static, and read by CacheMonitor under mLock when it decides whether an idle tunnel has
        // expired.
        tunnel_age = mage;
        this.overrideEOFmessage = overrideEOFmessage;
        mTrace.debug("SSH Cache Monitor: Inactive MaxAge: " + mage
                + " minute(s).");
        mTrace.debug("Handle FTP Server EOF message: " + this.overrideEOFmessage);
    }

    /**
     * Obtains an instance of a client to perform an sftp transfer over
     * an existing SSH tunnel or a newly established tunnel.
     * 
     * @param bchost The host name
     * 
     * @param bcPartner The BCPartner name
     * 
     * @param peer The destination for the connection
     *
     * @param port The port for the connection
     * 
     * @param trp The transport properties which
     * affect to repsresent this channel.
     * 
     * @param trace The trace object to record trace information
     * 
     * @return An instance of a client for a SSH connection
     * 
     * @exception Exception
     */
    MTClient fetchTunnel(String bchost, String bcPartner, String peer,
            int port, TunnelProps trp, BCTrace trace) throws Exception {

        return getClient(bchost, bcPartner, peer, port, trp, trace);
    }

    /**
     * Obtain an internal implementation of a client.
     *
     * This method ensures that a singleton is presented to any SFTP calling client per
     * unique SSH connection context (defined in authentication, and connection attributes).
     * It will create a new clent connection if a suitable context does not exist.
     * 
     * @param bchost The host name
     * 
     * @param bcPartner The BCPartner name
     * 
     * @param peer The destination for the connection
     * 
     * @param port The port for the connection
     * 
     * @param trp The transport properties which
     * affect to repsresent this channel.
     * 
     * @param trace The trace object to record trace information
     * 
     * @return An instance of a client for a SSH connection
     * 
     * @exception Exception
     */
    private MTClient getClient(String bchost, String bcPartner, String peer,
            int port, TunnelProps trp, BCTrace trace) throws Exception {
        Map trpmap = null;

        MTClient mtc = null;
        String tpkey = null;
        ClientWrapper client = null;
        Token tkn = new Token(trp);

        // Lookup, network connect and SSH negotiation all happen while holding mLock. Concurrent
        // fetches are therefore serialised, and the cache monitor also waits for them.
        synchronized (mLock) {
            // Two-level cache: the first key is bchost and the second is the fingerprint built
            // below.
            if ((trpmap = (Map) mTunnels.get(bchost)) == null) {
                mTunnels.put(bchost, trpmap = new HashMap());
            }

            // Any difference in these values gives a different key and so a separate tunnel. Null
            // elements are hashed as a single zero byte. The timeout is not part of the key, so
            // calls that differ only in timeout share a tunnel.
            tpkey = fp(new String[] { bchost, peer, Integer.toString(port),
                    tkn.user, tkn.pwd, tkn.mode.toString(),
                    ((tkn.pubcred == null) ? null : tkn.pubcred.getMac()),
                    ((tkn.privcred == null) ? null : tkn.privcred.getMac()),
                    tkn.cipher.toString(), tkn.digest.toString(),
                    tkn.compr.toString(),
                    ((tkn.proxy == null) ? null : tkn.proxy.getHost()),
                    ((tkn.proxy == null) ? null : tkn.proxy.getPort()),
                    ((tkn.proxy == null) ? null : tkn.proxy.getUsername()),
                    ((tkn.proxy == null) ? null : tkn.proxy.getPasswordAsString()) });

            // When the system property "<bcPartner>.sshftp.cache.disabled" is "true" (any case),
            // every call opens a new tunnel. That tunnel is never stored, so the cache monitor
            // never closes it.
            String isSshTunnelCachedDisabled = System.getProperty(
                    bcPartner + ".sshftp.cache.disabled", "false");
            if (StringUtils
                    .equalsIgnoreCase("true", isSshTunnelCachedDisabled)) {
                client = createTransport(bchost, peer, port, tkn, trace);
                mtc = new MTClient(trace, client, tpkey, overrideEOFmessage);
            } else {
                mtc = (MTClient) trpmap.get(tpkey);
                // A cached client is reused only while it reports ok. A failed one is replaced
                // under the same key, because put overwrites it.
                if (mtc == null || !mtc.isOk()) {
                    client = createTransport(bchost, peer, port, tkn, trace);
                    mtc = new MTClient(trace, client, tpkey, overrideEOFmessage);
                    trpmap.put(tpkey, mtc);
                    // Marks the new client as ok so later lookups reuse it and the monitor keeps
                    // it until it is idle.
                    mtc.setOk(true);
                    if (trace.isDebug()) {
                        trace.debug("SshMgr: SSH Tunnel Endpoint created: "
                                + mtc);
                    }
                } else {
                    // Refreshing the last-use time restarts the idle countdown used by
                    // CacheMonitor.
                    mtc.touch();
                }
            }
        }
        return mtc;
    }

    /**
     * Creates the transport layer protocol of SSH.
     * 
     * @param bchost The name of the hosting BC runtime
     * 
     * @param peer The destination for just this connection attempt.
     * 
     * @param port The port for just this connection attempt.
     * 
     * @param tkn The SSH authentication and connection token
     * 
     * @param trace The trace object to record trace information
     * 
     * @return  An instance of a client to perform sftp transfer.
     * 
     * @exception Exception
     */
    private ClientWrapper createTransport(
            String bchost, String peer, int port, Token tkn, BCTrace trace)
                    throws Exception{
        SshEventAdapter ea = null;
        SshAuthenticator auth = null;
        try {
            //convert public key to SSH form
            PublicKey pub = (tkn.pubcred == null) ? null : tkn.pubcred.getPublicKey();

            // create SSh interface components
            ea = new SshEventAdapter(pub, trace);
            auth = new SshAuthenticator(tkn.user, tkn.pwd, tkn.privcred, tkn.mode, trace);

            // create connection
            NetworkConnection nc = createNetworkConnection(peer, port, tkn.proxy, trace);
            nc.setTcpNoDelay(true);
            // The timeout is given in seconds, e.g. 30 becomes 30000 ms. A negative value (the -1
            // from TunnelProps(trp)) leaves the socket timeout unchanged.
            if(tkn.timeout >= 0)
                nc.setSoTimeout(tkn.timeout * 1000);
            SSH2Preferences pref = new SSH2Preferences();

            //setup the connection preferences
            String cph = tkn.cipher.toString().toLowerCase().replaceAll("_","-");
            String dig = tkn.digest.toString().toLowerCase().replaceAll("_","-");
            String cmpr = tkn.compr.toString().toLowerCase().replaceAll("_","-");
            String cph_c2s;
            String cph_s2c;

            // An explicit cipher is used in both directions and still passes through adjust. Under
            // restricted jurisdiction, adjust throws when that cipher exceeds 128 bits.
            if (tkn.cipher != BCSSHFTPCipherConstant.ANY) {
                cph_c2s = adjust(cph);
                cph_s2c = cph_c2s;
            } else {
                cph_c2s = DEF_C2S;
                cph_s2c = DEF_S2C;
            }

            //prefer the server host key algorithm matching the known peer key (DSA/RSA)
            String alg = (pub == null) ? null : pub.getAlgorithm();
            // Pins the server host key algorithm to the type of the stored peer key so that both
            // are the same kind. Any other key type leaves the library default in place.
            String keyalgpref = "RSA".equals(alg) ? "ssh-rsa" : "DSA".equals(alg) ? "ssh-dss" : null;

            if(keyalgpref != null)
                pref.setPreference("server-host-key-algorithms", keyalgpref);

            pref.setPreference("tcp-nodelay", "true");
            pref.setPreference("enc-algorithms-cli2srv", cph_c2s);
            pref.setPreference("enc-algorithms-srv2cli", cph_s2c);

            // ANY leaves the library's default MAC and compression lists. An explicit choice
            // applies to both directions.
            if (tkn.digest != BCSSHFTPDigestConstant.ANY) {
                pref.setPreference("mac-algorithms-cli2srv", dig);
                pref.setPreference("mac-algorithms-srv2cli", dig);
            }
            if (tkn.compr != BCSSHFTPComprConstant.ANY) {
                pref.setPreference("comp-algorithms-cli2srv", cmpr);
                pref.setPreference("comp-algorithms-srv2cli", cmpr);
            }
            //connect & negotiate
            if(trace.isDebug()) {
                trace.debug("SshMgr: Tunnel negotiation in progress...");
            }
            // The event adapter receives the peer's host key during negotiation and is used to
            // check it against pub.
            SSH2Transport transport = new SSH2Transport(nc, pref, ea, Crypto.getSecureRandomAndPad());
            transport.setLog(new LogAdaper(trace));

            SSH2SimpleClient sc = new SSH2SimpleClient(transport, auth);

            //setup client
            SSH2Connection conn = sc.getConnection();
            SSH2SFTPClient client = new SSH2SFTPClient(conn, false);

            //package credentials
            return new ClientWrapper(client, conn);
        } catch(UnknownHostException uhe) {
            // Unknown hosts keep their exception type, only prefixed. IOExceptions keep their type
            // with advisories added, and auth failures pass through unchanged. Anything else
            // becomes an SFTPException naming bchost ==> peer:port.
            throw new UnknownHostException("SshMgr: Ssh Host unknown: " + uhe.getMessage());
        } catch(IOException ioe) {
            // Either advisory is null if the failure came before that component was created.
            String msg0 = (ea == null) ? null : ea.getAdvisory();
            String msg1 = (auth == null) ? null: auth.getAdvisory();
            String msg = prepareDescription(msg0, msg1, ioe.getMessage());
            throw new IOException("SshMgr: Ssh Transport creation failed due to I/O errors: " + msg);
        } catch (SshAuthException authe) {
            throw authe;
        } catch(Exception e) {
            String msg0 = (ea == null) ? null : ea.getAdvisory();
            String msg1 = (auth == null) ? null: auth.getAdvisory();
            String msg = prepareDescription(msg0, msg1, e.getMessage());
            throw new SSH2SFTP.SFTPException(
                    "SshMgr: Ssh Transport creation failed: "
                    + bchost + " ==> " + peer + ":" + port + ": " + msg);
        }
    }

    /**
     * Obtains the remote peer public key.
     *
     * This is used to establish the peer key credential when setting up and SSH session.
     * This method attempts to establish the network connection, and once established it
     * attempts to activate a null SSH transport layer interface in order to force the peer
     * to provide its public key, which is then returned.
     * 
     * @param trp The ISshFtpTransport dated from a BCPartner transport description
     * @return The peer public key, or null if no destination could be determined
     */
    PublicKey fetchPeerCredential(ISshFtpTransport trp) {
        //interogate the transport to discover where to connect and therefore which key to obtain
        if(trp == null)
            return null;
        URL url = null;
        String dest= trp.getUrl();
        dest = dest.replaceFirst(trp.getProtocolPrefix(),
                "http://");
        try {
            url = new URL(dest);
        } catch(Exception e) {
        }
        if(url == null)
            return null;
        String host = url.getHost();
        //Default SFTP port is 22
        int port = url.getPort();
        // URL.getPort is -1 when no port is given, so the standard SSH port 22 is used.
        port = port < 0 ? 22 : port;
        String peer = host + ":" + port;
        if (mTrace.isDebug()) {
            mTrace.debug("SshMgr: Fetching credential from SSH peer: " + peer);
        }
        //obtain the key
        TunnelProps tprop = new TunnelProps();
        tprop.trp = trp;
        // Only the proxy from this token is used. No peer key is expected and no credentials are
        // offered.
        Token tkn = new Token(tprop);
        try { 
            //set the connect and key negotiation parts
            SSH2Preferences pref = new SSH2Preferences();

            //set the connection
            NetworkConnection nc = createNetworkConnection(host, port, tkn.proxy, null);

            //create adapters to listen for/respond to protocol requests/responses
            SshEventAdapter ea = new SshEventAdapter();
            // The no-argument adapters hold no expected key and no credentials, so authentication
            // is expected to fail after key exchange has already captured the peer key.
            SshAuthenticator auth = new SshAuthenticator();

            //create SSH2Transport; to perform negotiation, security setup and key exchange.
            SSH2Transport transport = new SSH2Transport(nc, pref, ea,
                    Crypto.getSecureRandomAndPad());

            //also create client to create/load authentication components
            try {
                // The failure is ignored because the key, if offered, was recorded during key
                // exchange before authentication.
                new SSH2SimpleClient(transport, auth);
            } catch(Exception e) {
                //ignore, will be caused by failed auth/lack of resources on server
            }
            
            //fetch the key
            PublicKey pubi = ea.getPeerPublickKey();
            if (pubi == null) {
                throw new BCRuntimeException(
                        "SshMgr: No public key was presented by peer: " + peer);
            }
            return pubi;
        } catch (Exception e) {
            // Every failure, including the missing-key exception just above, is rethrown as
            // BCRuntimeException.
            throw new BCRuntimeException( "SshMgr: Key negotiation with peer has failed: "  + e.getMessage());
        }
    }

    /**
     * Create the network connection.
     * 
     * @param peer The destination name.
     * 
     * @param port The destination port.
     * 
     * @param proxy The proxy information of the proxy server.
     * 
     * @param trace The trace object, may be null
     */
    private NetworkConnection createNetworkConnection(String peer,
            int port, IProxyInfo proxy, BCTrace trace)
                    throws Exception {

        NetworkConnection nc = null;
        // A proxy is used only when its host is non-blank. Otherwise the connection goes directly
        // to the peer.
        if (proxy != null && proxy.getHost() != null
                && !"".equals(proxy.getHost().trim())) {

            ProxyAuth pauth = null;

            String phost = proxy.getHost();
            int    pport = proxy.getPortAsInt();
            String puser = proxy.getUsername();
            String ppwd  = proxy.getPasswordAsString();
            // Null proxy credentials are sent as empty strings.
            puser = (puser == null) ? "" : puser;
            ppwd = (ppwd == null) ? "" : ppwd;

            pauth = new ProxyAuth(puser, ppwd);

            // SOCKS4 sends only the username. SOCKS5 obtains username and password through
            // ProxyAuth callbacks. Any other flavour throws.
            if (proxy.getProxyFlavor() == BCProxyType.SOCKS4) {
                nc = SocksProxySocket.getSocks4Proxy(
                        peer, port, phost, pport, puser);
            } else if (proxy.getProxyFlavor() == BCProxyType.SOCKS5) {
                nc = SocksProxySocket.getSocks5Proxy(
                        peer, port, phost, pport, pauth);
            } else {
                throw new BCRuntimeException("Unsupported proxy type: " +
                        proxy.getProxyFlavor().toString());
            }
            if (nc != null) {
                if (trace != null && trace.isDebug()) {
                    // Success is logged only when the library asked for both username and
                    // password.
                    if(pauth != null && pauth.isCredsServed())
                        trace.debug("SshMgr: " + proxy.getProxyFlavor() +
                                " proxy authentication successful.");
                    trace.debug("SshMgr: SSH Proxy socket established with: " +
                            phost + ":" + pport + ". Proxy type: " + proxy.getProxyFlavor().toString());
                }
            }
        } else {
            nc = NetworkConnection.open(peer, port);
            if (trace != null && trace.isDebug()) {
                trace.debug("SshMgr: SSH socket established directly with peer: " + peer + ":" + port);
            }
        }
        return nc;
    }

    /**
     * Attempts to compute a simple unique token representing the key material provided.
     * 
     * @param params An array of String elements
     * 
     * @return A simple HEX based SHA1 fingerprint
     */

    private String fp(String[] params) {
        try {
            // SHA-1 gives 20 bytes, printed as uppercase hex joined by colons. No zero padding is
            // applied, so byte 0x0A prints as "A", e.g. "A:3F:...". getBytes uses the platform
            // default charset.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            for (int idx = 0; idx < params.length; idx++) {
                if (params[idx] != null)
                    md.update(params[idx].getBytes());
                else
                    md.update((byte) 0);
            }
            byte[] res = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int idx = 0; idx < res.length; idx++) {
                sb.append(Integer.toHexString(res[idx] & 0xff).toUpperCase()
                        + (idx == res.length - 1 ? "" : ":"));
            }
            return sb.toString();
        } catch (Exception e) {}
        return "";
    }

    /**
     * An entity that allows an easy way to carry together multiple
     * parameters relevant to SSh transport creation.
     */
    private class Token {
        /**
         * The user name
         */
        String user;
        /**
         * The remote user password
         */
        String pwd;
        /**
         * The DSA/RSA public key
         */
        ISshPublicKeyCredential pubcred;
        /**
         * The DSA/RSA private key
         */
        ISshPrivateKeyCredential privcred;
        /**
         * The proxy information
         */
        IProxyInfo proxy;
        /**
         * The authentication mode
         */
        BCSSHFTPAuthConstant mode;
        /**
         * The cipher constant
         */
        BCSSHFTPCipherConstant cipher;
        /**
         * The digest constant
         */
        BCSSHFTPDigestConstant digest;
        /**
         * The compression constant
         */
        BCSSHFTPComprConstant compr;

        /**
         * The transmission timeout value (where relevant)
         */
        int timeout;

        /**
         * Constructor.
         *  
         * @param tprop The tunnel properties to be validated
         */
        private Token(TunnelProps tprop) {
            // For the peer key, peerCred overrides the transport's remote identity. For the
            // private key, hostCred comes first, then the transport's authentication identity,
            // then hostBVCred.
            user = tprop.trp.getUsername();
            pwd = tprop.trp.getPassword();
            pubcred = (tprop.peerCred == null)
                    ? tprop.trp.getRemoteServerIdentity() : tprop.peerCred;
                    privcred = (tprop.hostCred == null) ?
                            tprop.trp.getAuthenticationIdentity() : tprop.hostCred;
                            privcred = (privcred == null) ? tprop.hostBVCred : privcred;
                            proxy = tprop.trp.getPreferredProxy();
                            mode = tprop.trp.getAuthenticationMode();
                            cipher = tprop.trp.getPreferredCipher();
                            digest = tprop.trp.getPreferredDigest();
                            compr = tprop.trp.getPreferredCompression();
                            // In seconds. A negative value leaves the socket timeout unchanged.
                            timeout = tprop.timeout;
        }

    }

    /**
     * Maintaining allocated client instances.
     */
    private class CacheMonitor extends TimerTask {
        public void run() {
            // Runs on the timer thread and takes mLock, so it never overlaps a tunnel lookup or
            // creation.
            synchronized (mLock) {
                int found = 0;
                int killed = 0;
                for (Iterator it = mTunnels.values().iterator(); it.hasNext();) {
                    Map m = (Map) it.next();
                    Vector ids = new Vector();
                    for (Iterator cit = m.values().iterator(); cit.hasNext();) {
                        found++;
                        MTClient client = (MTClient) cit.next();
                        // A tunnel is closed if it is not ok, or if it has been idle for at least
                        // tunnel_age minutes with no channels at work. With 120 minutes that is
                        // 7,200,000 ms after the last touch; busy tunnels outlive their age.
                        if (!client.isOk()
                                || (client.getTouched()
                                        + 1 * 60 * 1000 * tunnel_age
                                            <= System.currentTimeMillis()
                                                && client.channelsAtWork() == 0)) {
                            client.close();
                            ids.add(client.getId());
                            killed++;
                        }
                    }
                    // Removal happens after iteration so the HashMap is not changed while its
                    // iterator is in use.
                    for (Iterator idi = ids.iterator(); idi.hasNext();) {
                        m.remove((String) idi.next());
                    }
                    // The counts accumulate across hosts, so each log line shows running totals.
                    mTrace.debug("SSH Cache Monitor: Checked for inactive channels. [" + found + ":" + killed + "]");	
                }
            }
        }
    }

    /**
     * To track the cached channels to check the age.
     */
    private class CacheTimer extends Timer {
        private long interval;

        /**
         * Constructor.
         * @param d The cache monitoring time period in seconds.
         */
        CacheTimer(long d) {
            // Seconds to milliseconds, e.g. 120 becomes 120000.
            interval = d * 1000;
            schedule(new CacheMonitor(), new Date(System.currentTimeMillis() +
                    interval), interval);
        }
    }

    /**
     * Prepare the principal description when the connection can not be
     * established to the remote host.
     * 
     * @param msg0 The exception message from the sub-exception
     * 
     * @param msg1 The exception message from the sub-exception
     * 
     * @param msg The exception message from the I/O failed exception.
     * 
     * @return The prepared exception message.
     */

    private String prepareDescription(String msg0, String msg1, String msg) {
        // Both advisories give "msg0, msg1", and one advisory gives just that one. The underlying
        // message is kept only when neither advisory exists.
        if (msg0 == null && msg1 == null)
            return msg;
        String m = (msg0 == null ? "" : msg0 + (msg1 == null ? "" : ", "));
        return m + (msg1 == null ? "" : msg1);
    }

    /**
     * Restricts the cipher list to key lengths of at most 128 bits
     * when unlimited jurisdiction support is absent.
     */
    private static String adjust(String list) {
        // Without restrictions the list is returned unchanged. Otherwise the order is kept and
        // only ciphers of 128 bits or less remain. The key length comes in bytes: 16 becomes 128
        // and is kept, while 32 becomes 256 and is dropped.
        if(!noUnlimitedJurisdiction)
            return list;
        StringBuffer res = new StringBuffer();
        StringTokenizer st = new StringTokenizer(list, ",");
        while(st.hasMoreTokens()) {
            String c = st.nextToken();
            int len = SSH2Preferences.getCipherKeyLen(c)*8;
            if(len <= 128) {
                res.append(c).append(",");
            }
        }
        if(res.length() > 0) {
            // Drops the trailing comma added after the last kept cipher.
            res.deleteCharAt(res.length()-1);
            return res.toString();
        } else {
            throw new BCRuntimeException("No valid ciphers available to create " +
                    "tunnel, jurisdiction restrictions detected");
        }
    }

    //inner class for proxy authentication
    private class ProxyAuth implements ProxyAuthenticator {

        private String user;
        private String pwd;
        private boolean userserved= false;
        private boolean pwdserved = false;
        ProxyAuth(String u, String p) {
            this.user = u;
            this.pwd = p;
        }

        public String getProxyUsername(String type, String challenge)
                throws IOException {
            // Records that the library requested the username, for isCredsServed.
            userserved = true;
            return user;
        }

        public String getProxyPassword(String type, String challenge)
                throws IOException {
            pwdserved = true;
            return pwd;
        }

        boolean isCredsServed() {
            return userserved && pwdserved;
        }
    }
}
