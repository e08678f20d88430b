/*
 * Opens JNDI directory contexts for one ConnectionPrefs. getInitContext binds with the settings'
 * own DN and password. login builds a DN from a short user name and passes it to connect, which
 * requires a password before calling open. open chooses ldaps or ldap, and simple or anonymous
 * binding. When trusted certificates are given, it routes socket creation through
 * TrustedSocketFactory via a per-thread slot, filled before the context is built and cleared
 * after.
 */
package com.tibco.ax.fw.util.ldap.impl;

import com.tibco.ax.fw.util.ldap.ConnectionPrefs;
import com.tibco.ax.fw.util.ldap.ILDAPConstants;
import com.tibco.ax.fw.util.ldap.ILDAPMgr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * LDAP manager over JNDI's LDAP provider. A secure connection (SSL) trusts the certificates of
 * the settings, or the JVM's default trust store when they have none.
 */
public class LDAPMgrImpl implements ILDAPMgr, ILDAPConstants {

    private static final String CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

    private static final String SOCKET_FACTORY = "java.naming.ldap.factory.socket";

    private final ConnectionPrefs mPrefs;

    public LDAPMgrImpl(ConnectionPrefs prefs) {
        mPrefs = prefs;
    }

    public ConnectionPrefs getConnectionPrefs() {
        return mPrefs;
    }

    /**
     * Calls open directly, skipping connect's checks, so settings without a bind DN give an
     * anonymous context.
     */
    public DirContext getInitContext() throws NamingException {
        String dn = mPrefs.getBindDN();
        String pwd = mPrefs.getBindPwd();
        return open(dn, pwd == null ? null : pwd.toCharArray());
    }

    public DirContext connect(String principal, char[] password) throws NamingException {
        if (principal == null || password == null || password.length == 0) {
            // an empty password would make the server accept an unauthenticated bind
            throw new javax.naming.AuthenticationException("User and password are required");
        }
        return open(principal, password);
    }

    public DirContext login(String user, char[] password) throws NamingException {
        String attr = mPrefs.getBindDN();
        String base = mPrefs.getBaseDN();
        String principal = user;
        // A name with no '=' is expanded. For example, bind DN value "uid", user "jdoe" and base
        // "dc=example,dc=com" give "uid=jdoe,dc=example,dc=com"; with an empty base the result is
        // just "uid=jdoe". A null user passes through unchanged and is rejected by connect.
        if (user != null && user.indexOf('=') < 0 && attr != null && attr.length() > 0) {
            principal = attr + "=" + user + (base == null || base.length() == 0 ? "" : "," + base);
        }
        return connect(principal, password);
    }

    public void close(DirContext ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                // ignore
            }
        }
    }

    private DirContext open(String principal, char[] password) throws NamingException {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, CTX_FACTORY);
        env.put(Context.PROVIDER_URL, (mPrefs.isSecure() ? "ldaps://" : "ldap://")
                + mPrefs.getHost() + ":" + mPrefs.getPort());
        if (principal != null && principal.length() > 0) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : new String(password));
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        // Plain connections, and secure ones without trusted certificates, use the provider's
        // default sockets. For ldaps these rely on the JVM's default trust store.
        if (!mPrefs.isSecure() || mPrefs.getTrustedCerts() == null) {
            return new InitialDirContext(env);
        }
        // the provider creates its sockets, on this thread, through TrustedSocketFactory.getDefault()
        env.put(SOCKET_FACTORY, TrustedSocketFactory.class.getName());
        // The slot must be filled before the context is built, because the provider asks for its
        // socket factory while the context is being constructed on this thread. The finally clears
        // it so that a later connection on this thread does not pick up these certificates.
        TrustedSocketFactory.sCurrent.set(sslFactory(mPrefs.getTrustedCerts()));
        try {
            return new InitialDirContext(env);
        } finally {
            TrustedSocketFactory.sCurrent.remove();
        }
    }

    /**
     * Loads each certificate into an empty in-memory key store under "trusted" plus its index. It
     * then builds a TLS context that trusts those certificates and presents no client key. Any
     * failure becomes a NamingException carrying the cause as its root cause.
     */
    private static SSLSocketFactory sslFactory(X509Certificate[] certs) throws NamingException {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            for (int i = 0; i < certs.length; i++) {
                ks.setCertificateEntry("trusted" + i, certs[i]);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx.getSocketFactory();
        } catch (Exception e) {
            NamingException ne = new NamingException("Cannot set up the trusted certificates: " + e.getMessage());
            ne.setRootCause(e);
            throw ne;
        }
    }

    /**
     * Socket factory that JNDI's LDAP provider loads by name; it hands out the SSL factory of
     * the connection being opened on the calling thread.
     */
    public static class TrustedSocketFactory extends SocketFactory {

        static final ThreadLocal<SSLSocketFactory> sCurrent = new ThreadLocal<SSLSocketFactory>();

        private final SSLSocketFactory mFactory;

        private TrustedSocketFactory(SSLSocketFactory factory) {
            mFactory = factory;
        }

        /**
         * With no factory set for this thread, it falls back to the JVM's default SSL socket
         * factory.
         */
        public static SocketFactory getDefault() {
            SSLSocketFactory f = sCurrent.get();
            return new TrustedSocketFactory(f == null ? (SSLSocketFactory) SSLSocketFactory.getDefault() : f);
        }

        public Socket createSocket() throws IOException {
            return mFactory.createSocket();
        }

        public Socket createSocket(String host, int port) throws IOException {
            return mFactory.createSocket(host, port);
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return mFactory.createSocket(host, port, localHost, localPort);
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return mFactory.createSocket(host, port);
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return mFactory.createSocket(address, port, localAddress, localPort);
        }
    }
}
