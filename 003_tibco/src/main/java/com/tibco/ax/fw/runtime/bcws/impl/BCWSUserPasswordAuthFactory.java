/*
 * Supplies password retrievers for web-service user/password authentication, reading passwords
 * either from the configuration store or from an LDAP server. One shared factory instance is kept;
 * init(authType) creates it and, for LDAP authentication, builds an LDAP manager from connection
 * settings looked up in the runtime repository. getRetriever picks the retriever from an auth-type
 * string: an empty value or the external UAC type uses the config store, and any other value is
 * treated as an LDAP alias. The auth-type string doubles as the alias under which the external
 * LDAP entry is looked up.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICertificate;
import com.tibco.ax.fw.cfg.systems.IAccessMode;
import com.tibco.ax.fw.cfg.systems.LdapCategory;
import com.tibco.ax.fw.impl.om.OmLdapInfo;
import com.tibco.ax.fw.impl.om.OmServerInfo;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.ldap.ConnectionPrefs;
import com.tibco.ax.fw.util.ldap.ILDAPMgr;
import com.tibco.ax.fw.util.ldap.LDAPMgrFactory;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import org.apache.axis.utils.StringUtils;

public class BCWSUserPasswordAuthFactory {

    private static BCWSUserPasswordAuthFactory theInstance = null;

    private static boolean bInit = false;

    /**
     * Set by constructLDAPMgr each time it succeeds, so getRetriever's LDAP path replaces whatever
     * manager was stored before.
     */
    protected ILDAPMgr mLDAPMgr;

    protected EUserAuthType mAuthType;

    /**
     * Resolve LDAP Alias runtime for shared resource
     * 
     * @param authType
     * @throws B2BException
     */
    public static void init(EUserAuthType authType) throws B2BException {
        // The first call builds the instance, creating an LDAP manager only for LDAP_AUTH. Later
        // calls never replace the instance and only add a manager if one is still missing.
        if (!bInit) {
            theInstance = new BCWSUserPasswordAuthFactory(authType);
            bInit = true;
        } else {
            // Later callers lock the shared instance, so the null check and the build of the
            // manager are serialized among them.
            synchronized (theInstance) {
                if (authType.toString().equals(
                        EUserAuthType.LDAP_AUTH.toString())
                        && theInstance.mLDAPMgr == null) {
                    // The enum's string form is passed as the LDAP alias, so the store must hold
                    // an external LDAP entry under that name.
                    theInstance.constructLDAPMgr(BCWSUserPasswordAuthFactory
                            .getLDAPConnectionPrefs(authType.toString()));
                }
            }
        }
    }

    /**
     * Unlike init(authType), this replaces the shared instance unconditionally with one that has
     * no LDAP manager.
     */
    public static void init() throws B2BException {
        theInstance = new BCWSUserPasswordAuthFactory();
        bInit = true;
    }

    /**
     * Get a ConnectionPrefs for user's default LDAP connection, using the
     * access mode of the server's BC properties.
     * 
     * @return a ConnectionPrefs instance
     */
    private ConnectionPrefs getLDAPConnectionPrefs() {
        // Connection settings come from the access mode in the server's BC properties rather than
        // from a named LDAP entry.
        IAccessMode accessmode = RuntimeBootstrap
                .sGetInstance().getConfigHandle().getSystemStore()
                .getServerInfo().getBcProperties().getAccessMode();

        String host = accessmode.getLDAPHost();

        int port = accessmode.getLDAPPort();
        String baseDN = accessmode.getLDAPBaseDN();
        boolean isSecureLDAP = accessmode.useLDAPSecure();
        String protocol = "PLAIN";

        X509Certificate[] certs = null;
        IRepository irepo = RuntimeBootstrap.sGetInstance().getConfigHandle();

        if (isSecureLDAP) {
            protocol = "SSL";

            ICertificate cert = null;
            // The trusted certificate is found by exact name in the keystore's certificate map; if
            // no name matches, certs stays null and the connection is built without trusted
            // certificates.
            String certid = accessmode.getLDAPTrusterServeCerts().toString();
            if (certid != null) {
                Map certMap = irepo.getKeyStore()
                        .getCredentialsByType(BCCredentialType.CERTIFICATE);

                for (Iterator it = certMap.keySet().iterator(); it
                        .hasNext();) {
                    String name = (String) it.next();
                    if (name.equals(certid)) {
                        cert = (ICertificate) certMap.get(name);
                        break;
                    }
                }
            }

            if (cert != null) {
                certs = cert.getTrustedCertificates();
            }
        }

        return new ConnectionPrefs(host, port, baseDN, protocol, certs);
    }

    /**
     * Gets a ConnectionPrefs instance whose number of settings is used for a
     * LDAPMgr instance to connect to a LDAP server.
     * 
     * @param ldapmanagerAlias
     *            -- the ldap mananger alias in resource store.
     * @return a ConnectionPrefs instance
     * 
     */
    private static ConnectionPrefs getLDAPConnectionPrefs(
            String ldapmanagerAlias) {
        IRepository irepo = RuntimeBootstrap.sGetInstance().getConfigHandle();
        // the store keeps the external LDAP server under its category and alias
        ldapmanagerAlias = OmServerInfo.combineLdapInfoName(ldapmanagerAlias, LdapCategory.EXTERNAL);
        String host = irepo.getSystemStore().getServerInfo()
                .getLdapInfoByName(ldapmanagerAlias).getHost();
        int port = irepo.getSystemStore().getServerInfo()
                .getLdapInfoByName(ldapmanagerAlias).getPortAsInt();

        String base = irepo.getSystemStore().getServerInfo()
                .getLdapInfoByName(ldapmanagerAlias).getBindDn();
        boolean isReadOnly = irepo.getSystemStore().getServerInfo()
                .getLdapInfoByName(ldapmanagerAlias).getIsReadOnlyAsBoolean();
        boolean isEnabled = irepo.getSystemStore().getServerInfo()
                .getLdapInfoByName(ldapmanagerAlias).getIsEnabledAsBoolean();

        // No attribute is ever assigned here, so ConnectionPrefs always receives null for it.
        String tpAttr = null;
        // the attribute that names a user below the base DN
        String userDN = irepo.getSystemStore().getServerInfo().getLdapInfoByName(ldapmanagerAlias)
                .getSearchParamList().getLdapSearchParamByName(OmLdapInfo.SEARCH_PARAMS).getUserNameAttribute();
        // a secure entry is reached over SSL, trusting the certificate the entry names
        boolean isSecureLDAP = irepo.getSystemStore().getServerInfo()
                .getLdapInfoByName(ldapmanagerAlias).getIsSecureAsBoolean();
        // Defaults to PLAIN and switches to SSL only when the entry is marked secure.
        String protocol = "PLAIN";

        X509Certificate[] certs = null;
        if (isSecureLDAP) {
            protocol = "SSL";

            ICertificate cert = null;
            String certid = irepo.getSystemStore().getServerInfo()
                    .getLdapInfoByName(ldapmanagerAlias).getCertName();
            // As in the no-argument variant, a certificate name missing from the keystore leaves
            // certs null rather than failing.
            if (certid != null) {
                Map certMap = irepo.getKeyStore()
                        .getCredentialsByType(BCCredentialType.CERTIFICATE);

                for (Iterator it = certMap.keySet().iterator(); it
                        .hasNext();) {
                    String name = (String) it.next();
                    if (name.equals(certid)) {
                        cert = (ICertificate) certMap.get(name);
                        break;
                    }
                }
            }

            if (cert != null) {
                certs = cert.getTrustedCertificates();
            }
        }

        return new ConnectionPrefs(host, port, base, userDN, protocol, certs,
                tpAttr, isReadOnly, isEnabled);
    }

    /**
     * construct a LDAP Mgr of the given authtype
     * 
     * @param aPrefs
     * @return LDAPMgr
     */
    private ILDAPMgr constructLDAPMgr(ConnectionPrefs aPrefs)
            throws B2BException {
        ILDAPMgr mgr;
        try {
            // Any failure from the LDAP factory is logged and rethrown as a B2BException; mLDAPMgr
            // keeps its previous value in that case.
            mgr = LDAPMgrFactory.getInstance(aPrefs);
            mLDAPMgr = mgr;
        } catch (Exception e) {
            BCTrace tr = TracerFactory.dft();
            tr.error("Error initializing LDAP handle.");
            tr.error(e);
            throw new B2BException(e);
        }

        return mgr;
    }

    /**
     * instance of this factory
     */
    private BCWSUserPasswordAuthFactory(EUserAuthType authType)
            throws B2BException {
        synchronized (this) {
            // Both enum values are compared by their string forms; any other auth type leaves the
            // new instance without an LDAP manager.
            if (authType.toString().equals(EUserAuthType.LDAP_AUTH.toString())
                    && mLDAPMgr == null) {
                constructLDAPMgr(getLDAPConnectionPrefs(authType.toString()));
            }
        }
    }

    private BCWSUserPasswordAuthFactory() throws B2BException {
    }

    /**
     * The authType argument is ignored; if init has not run yet, the instance created has no LDAP
     * manager.
     */
    public static BCWSUserPasswordAuthFactory getInstance(String authType)
            throws B2BException {
        if (!bInit) {
            init();
        }
        return theInstance;
    }

    /**
     * Get IPasswordRetriever (ConfigStorePasswordRetriever or
     * LDAPUserPwdRetriever)
     * 
     * @param handler
     * @param authType
     * @return IPasswordRetriever
     * @throws B2BException
     */
    public IPasswordRetriever getRetriever(IBAbstractWSHandler handler,
            final String authType) throws B2BException {
        IPasswordRetriever pwdRetriever = null;
        ILDAPMgr ldapMgr = null;

        String metaType = authType;
        // Null or empty auth types fall back to the external UAC type, which selects the
        // config-store retriever.
        if (StringUtils.isEmpty(metaType)) {
            metaType = EUserAuthType.UAC_EXTERNAL_AUTH.toString();
        }

        if (metaType.equals(EUserAuthType.UAC_EXTERNAL_AUTH.toString())) {
            pwdRetriever = new ConfigStorePasswordRetriever(handler);
        } else {
            try {
                // Every LDAP request builds a new manager and also stores it in the shared
                // mLDAPMgr; for example "corpLdap" is looked up as the external entry for that
                // alias.
                ldapMgr = constructLDAPMgr(getLDAPConnectionPrefs(metaType));
            } catch (B2BException b2) {
                // The B2BException is rethrown unchanged, so callers see the same failure that
                // constructLDAPMgr raised.
                throw b2;
            }
            pwdRetriever = new LDAPUserPwdRetriever(ldapMgr, handler);
        }

        return pwdRetriever;
    }
}
