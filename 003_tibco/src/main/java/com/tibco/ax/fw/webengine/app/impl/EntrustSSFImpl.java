/*
 * Builds Entrust-backed SSL server sockets for one web engine connector port and exposes each
 * accepted connection's SSL details to Tomcat. createSocket must run first: it picks the
 * application bound to the port, resolves an Identity from either a secured token's host key or
 * the application's key credential, narrows the cipher list, and stores the resulting SSLServer in
 * a field. acceptSocket and createSSLSupport then reuse that stored server for every connection.
 * Cipher narrowing is driven by the https.cipherSuites system property, translated through a
 * static name-to-code table.
 */
package com.tibco.ax.fw.webengine.app.impl;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.crypto.SslFactoryWrapper;
import com.tibco.ax.fw.crypto.Utils;
import com.tibco.ax.fw.crypto.token.IToken;
import com.tibco.ax.fw.crypto.token.ParamName;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.webengine.app.AppProp;
import com.tibco.ax.fw.webengine.app.WebConstants;
import com.tibco.ax.fw.webengine.dmz.DMZConfig;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.IdentityFactory;
import com.tibco.security.ssl.NullCertificateVerifier;
import com.tibco.security.ssl.SSLConstants;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tomcat.util.net.AbstractEndpoint;
import org.apache.tomcat.util.net.SSLSupport;

public class EntrustSSFImpl extends CommonSSFImpl {
    /**
     * Set only by createSocket; acceptSocket and createSSLSupport dereference it, so they rely on
     * createSocket having already run on this instance.
     */
    private SSLServer server;

    public EntrustSSFImpl(AbstractEndpoint ep) {
        super(ep);
    }

    /**
     * Any failure, including the missing-key IOException raised below, is rethrown as a new
     * IOException that carries only the original message text.
     */
    public ServerSocket createSocket(int port, int backlog, InetAddress inetAddress) throws IOException {
        ServerSocket ss = null;
        try {
            this.port = port;
            this.portType = eng.getConnectorType(port);
            Map mapApps = eng.getAppProps(port);

            // When several applications share the port, checkMatchingKey is run over all of them
            // before the warning; after that, only the first application returned by the map's
            // iterator is used.
            if (mapApps.size() > 1) {
                checkMatchingKey(mapApps.values());
                eng.getTrace().warn("Multiple applications assigned to connector '" + port + "', overriding with matching keys...");
            }

            // Requires mapApps to be non-empty: an empty map makes next() throw, which surfaces as
            // the wrapped IOException.
            app = (AppProp) mapApps.values().iterator().next();
            SslFactoryWrapper entrustFactory = Utils.getSSLFactory("ENTRUST");
            // Secure-CA ports select the CA key and pass true to createSSLServer; every other port
            // type uses the regular key.
            boolean isCa = this.portType == WebConstants.PortType.PORT_SECURE_CA;
            // A trace stream is given to the SSL server only when bc.transport.http.ssl.debug was
            // true when the class loaded; otherwise null is passed.
            PrintStream tracer = (sslDebug) ? e.getTrace().asStream(BCTraceLevel.DEBUG) : null;
            IToken token = app.getToken();
            Identity id;

            // The token path needs all three conditions: a token is present, it is secured, and
            // the application prefers token credentials. Its HOSTKEY bytes are then read as a
            // PKCS12 store opened with the characters of _tpwd.
            if (token != null && token.isSecured() && app.isTokenCredPriority()) {
                id = IdentityFactory.createIdentity(new ByteArrayInputStream((byte[]) token.getParam(ParamName.HOSTKEY).getValue()), "PKCS12", _tpwd.toCharArray());
            } else {
                IPrivateKeyCredential key = (isCa ? app.getKeyCa() : app.getKey());
                // Without a key there is no identity to build the server from, so the error is
                // logged and the call fails, naming the application and the port.
                if (key == null) {
                    String msg = "No key specified for application '" + app.getName() + "' on port '" + port + "'";
                    eng.getTrace().error(msg);
                    throw new IOException(msg);
                }
                id = key.getIdentity();
            }
            // The configured HTTPS cipher suite takes precedence; when it is unset, the fallback
            // suite is used instead.
            BCHttpsCiphersConstant suite = ((DMZConfig) e.getConfigInstance()).getHttpsCipherName();
            suite = suite == null ? e.getCiphers() : suite;
            // create SSL server
            server = entrustFactory.getFactory().createSSLServer(id, new NullCertificateVerifier(), isCa, getFilteredCiphers(Utils.getCiphers(suite)), tracer);

            // create the server socket
            ss = server.createServerSocket(port, backlog, inetAddress);

            // report the Entrust impl
            reportImpl(ss);
        } catch (Exception ex) {
            throw new IOException("Error in creating a secure server socket: " + ex.getMessage());
        }

        return ss;
    }

    /**
     * postAccept runs on each accepted socket before it is returned; any Throwable, errors
     * included, becomes an IOException carrying only the message.
     */
    public Socket acceptSocket(ServerSocket ss) throws IOException {
        Socket s = null;
        try {
            s = server.accept(ss);
            server.postAccept(s);
        } catch (Throwable ex) {
            throw new IOException("Error in accepting a secure socket: " + ex.getMessage());
        }

        return s;
    }

    public void handshake(Socket socket) throws IOException {
    }

    /**
     * Never returns null: it either builds the adapter or throws. The adapter reads everything
     * from the SSLInfo captured once here.
     */
    public SSLSupport createSSLSupport(Socket socket) throws IOException {
        SSLSupport support = null;

        try {
            // touch the input stream; any failure here is ignored
            try {
                socket.getInputStream();
            } catch (Throwable t) {
            }

            final SSLInfo info = server.getSSLInfo(socket);

            support = new SSLSupport() {
                public String getCipherSuite() throws IOException {
                    try {
                        // The numeric suite code from SSLInfo is turned into a name, and a failed
                        // lookup becomes an IOException.
                        return SSLConstants.getSuiteName(info.getCipherSuite());
                    } catch (Exception ex) {
                        throw new IOException(ex);
                    }
                }

                public Object[] getPeerCertificateChain() throws IOException {
                    return info.getPeerCertificateChain();
                }

                // The force flag is ignored, so both overloads return the same chain.
                public Object[] getPeerCertificateChain(boolean force) throws IOException {
                    return info.getPeerCertificateChain();
                }

                public Integer getKeySize() throws IOException {
                    // The key size is derived from the same numeric suite code through Utils.
                    return Utils.getCipherLength(info.getCipherSuite());
                }

                public String getSessionId() throws IOException {
                    return "";
                }

                public String getProtocol() throws IOException {
                    // A protocol is reported only when the socket is a javax.net.ssl.SSLSocket;
                    // any other socket yields null.
                    return socket instanceof javax.net.ssl.SSLSocket
                            ? ((javax.net.ssl.SSLSocket) socket).getSession().getProtocol() : null;
                }
            };
        } catch (Exception ex) {
            throw new IOException(ex);
        }

        return support;
    }

    /**
     * entrust's ciphersuite code is an enum of the actual ciphersuite value
     */
    protected int[] getFilteredCiphers(int[] supportedCiphers) throws AXSecurityException {
        // supportedCiphers is returned unchanged when the app name is null or "ddtp" (in any
        // case), or when https.cipherSuites is unset or empty. Example: the property
        // "TLS_RSA_WITH_AES_128_CBC_SHA, FOO" with supported {20, 21} splits and strips into two
        // names; the first maps to 20, which is supported, so it is kept, while FOO has no table
        // entry and is warned and skipped, giving {20}.
        BCHttpsCiphersConstant suite = ((DMZConfig) e.getConfigInstance()).getHttpsCipherName();
        int[] ciphers = supportedCiphers;
        if (app.getName() != null && !"ddtp".equalsIgnoreCase(app.getName())) {
            String restrictedCiphers = System.getProperty("https.cipherSuites");
            if (StringUtils.isNotEmpty(restrictedCiphers)) {
                e.getTrace().info("Processing restricted cipher list " + restrictedCiphers);
                String[] restrictedCiphersList = StringUtils.stripAll(StringUtils.split(restrictedCiphers, ","));
                // A HashSet drops duplicates, such as two aliases with the same code, and does not
                // keep the property's order.
                Set<Integer> temp = new HashSet<Integer>();
                for (String restrictedCipher : restrictedCiphersList) {
                    boolean contains = false;
                    // With a null supported list, every name found in the table is accepted.
                    if (supportedCiphers != null) {
                        for (int i = 0; i < supportedCiphers.length; i++) {
                            if (sslConstantsMap.get(restrictedCipher) != null && sslConstantsMap.get(restrictedCipher) == supportedCiphers[i]) {
                                temp.add(sslConstantsMap.get(restrictedCipher));
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            e.getTrace().warn("Skipping cipher " + restrictedCipher + " specified in list https.cipherSuites as it does not belong to suite " + suite);
                        }
                    } else {
                        if (sslConstantsMap.get(restrictedCipher) != null) {
                            temp.add(sslConstantsMap.get(restrictedCipher));
                            contains = true;
                        }
                        if (!contains) {
                            e.getTrace().warn("Skipping cipher " + restrictedCipher + " specified in list https.cipherSuites as it is not supported by Entrust ");
                        }
                    }
                }
                // If no listed name is accepted, the result is an empty array rather than the
                // original list.
                ciphers = new int[temp.size()];
                int i = 0;
                for (Iterator iterator = temp.iterator(); iterator.hasNext();) {
                    Integer val = (Integer) iterator.next();
                    ciphers[i++] = val;
                }
            }
        }
        return ciphers;
    }

    /**
     * Its characters unlock the PKCS12 host key taken from a secured token in createSocket.
     */
    private final transient String _tpwd = "_tokenpwd";
    private static boolean sslDebug = false;
    /**
     * Keys are the names accepted in https.cipherSuites and values are the codes compared against
     * Utils.getCiphers output; some codes have two spellings, such as the DES_40 and DES40 forms.
     */
    private static Map<String, Integer> sslConstantsMap = new HashMap<String, Integer>();
    static {
        // Read once at class initialization, so later changes to the property have no effect.
        sslDebug = Boolean.getBoolean("bc.transport.http.ssl.debug");
        sslConstantsMap.put("SSL_NULL_WITH_NULL_NULL", 0);
        sslConstantsMap.put("SSL_RSA_WITH_NULL_MD5", 1);
        sslConstantsMap.put("SSL_RSA_WITH_NULL_SHA", 2);
        sslConstantsMap.put("SSL_RSA_EXPORT_WITH_RC4_40_MD5", 3);
        sslConstantsMap.put("SSL_RSA_WITH_RC4_128_MD5", 4);
        sslConstantsMap.put("SSL_RSA_WITH_RC4_128_SHA", 5);
        sslConstantsMap.put("SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5", 6);
        sslConstantsMap.put("SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA", 7);
        sslConstantsMap.put("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", 7);
        sslConstantsMap.put("SSL_RSA_WITH_DES_CBC_SHA", 8);
        sslConstantsMap.put("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 9);
        sslConstantsMap.put("TLS_RSA_WITH_AES_128_CBC_SHA", 20);
        sslConstantsMap.put("TLS_RSA_WITH_AES_256_CBC_SHA", 21);
        sslConstantsMap.put("SSL_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA", 100);
        sslConstantsMap.put("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 100);
        sslConstantsMap.put("SSL_DHE_DSS_WITH_DES_CBC_SHA", 101);
        sslConstantsMap.put("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 102);
        sslConstantsMap.put("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 120);
        sslConstantsMap.put("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 121);
        sslConstantsMap.put("SSL_DHE_RSA_EXPORT_WITH_DES_40_CBC_SHA", 210);
        sslConstantsMap.put("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 210);
        sslConstantsMap.put("SSL_DHE_RSA_WITH_DES_CBC_SHA", 211);
        sslConstantsMap.put("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 212);
        sslConstantsMap.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 220);
        sslConstantsMap.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 221);
    }
}
