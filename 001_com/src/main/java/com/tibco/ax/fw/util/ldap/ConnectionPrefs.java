/*
 * Carries the settings of one LDAP connection as values fixed at construction. Both shorter
 * constructors delegate to the eight-argument one, which sets every field except the two flags.
 * That constructor is also where a null quality of protection becomes LDAP_QOS_PLAIN.
 */
package com.tibco.ax.fw.util.ldap;

import java.security.cert.X509Certificate;

/**
 * Settings of one LDAP connection: server, base DN, bind DN and password, quality of
 * protection (LDAP_QOS_PLAIN, LDAP_QOS_SSL or LDAP_QOS_TLS) with the certificates trusted for a
 * secure one, the trading partner attribute and the read-only and enabled flags of the entry.
 */
public class ConnectionPrefs implements ILDAPConstants {

    private String mHost;

    private int mPort;

    private String mBaseDN;

    private String mBindDN;

    private String mBindPwd;

    private String mQos;

    private X509Certificate[] mTrustedCerts;

    private String mTpAttr;

    /**
     * Stays true unless the nine-argument constructor sets it, and the same holds for mEnabled.
     */
    private boolean mReadOnly = true;

    private boolean mEnabled = true;

    /**
     * Settings for an anonymous connection: no bind DN, password or trading partner attribute.
     */
    public ConnectionPrefs(String host, int port, String baseDN, String qos,
            X509Certificate[] trustedCerts) {
        this(host, port, null, null, baseDN, qos, trustedCerts, null);
    }

    /**
     * Takes the base DN before the bind DN, unlike the eight-argument constructor, and leaves the
     * password null. The two flags are set only after delegation returns.
     */
    public ConnectionPrefs(String host, int port, String baseDN, String bindDN, String qos,
            X509Certificate[] trustedCerts, String tpAttr, boolean readOnly, boolean enabled) {
        this(host, port, bindDN, null, baseDN, qos, trustedCerts, tpAttr);
        mReadOnly = readOnly;
        mEnabled = enabled;
    }

    public ConnectionPrefs(String host, int port, String bindDN, String bindPwd, String baseDN,
            String qos, X509Certificate[] trustedCerts, String tpAttr) {
        mHost = host;
        mPort = port;
        mBindDN = bindDN;
        mBindPwd = bindPwd;
        mBaseDN = baseDN;
        mQos = qos == null ? LDAP_QOS_PLAIN : qos;
        mTrustedCerts = trustedCerts;
        mTpAttr = tpAttr;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getBaseDN() {
        return mBaseDN;
    }

    public String getBindDN() {
        return mBindDN;
    }

    public String getBindPwd() {
        return mBindPwd;
    }

    public String getQos() {
        return mQos;
    }

    /**
     * Any value other than LDAP_QOS_PLAIN, compared ignoring case, counts as secure, so
     * LDAP_QOS_SSL and LDAP_QOS_TLS both give true. mQos is never null here, since the constructor
     * replaces null.
     */
    public boolean isSecure() {
        return !LDAP_QOS_PLAIN.equalsIgnoreCase(mQos);
    }

    public X509Certificate[] getTrustedCerts() {
        return mTrustedCerts;
    }

    public String getTpAttr() {
        return mTpAttr;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * The connection without its password, for messages.
     */
    public String toString() {
        return "[host=" + mHost + ", port=" + mPort + ", qos=" + mQos + ", baseDN=" + mBaseDN
                + ", bindDN=" + mBindDN + "]";
    }
}
