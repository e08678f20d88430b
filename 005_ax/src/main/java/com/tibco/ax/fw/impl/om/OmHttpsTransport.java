package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.common.BCHttpsTLSVersionConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import org.w3c.dom.Element;

/**
 * The HTTPS transport.
 * 
 * @see IHttpTransport
 */
public class OmHttpsTransport extends OmHttpTransport implements IHttpsTransport
{
    /**
     * The grammar type.
     */
    public static final String CID = BCTransportType.HTTPS.toString();

    /**
     * The constructor.
     */
    public OmHttpsTransport()
    {
        // Uses CID as the grammar type; OmHttpsCaTransport passes its own type through the
        // protected constructor.
        this(CID);
    }

    /**
     * A variant of the constructor for derived classes.
     * 
     * @param cid
     *            The subtype
     */
    protected OmHttpsTransport(String cid)
    {
        super(cid);
    }

    /**
     * Create an instance wrapping an existing {@link OmStoreItem}.
     * 
     * @param item
     *            The item to wrap
     * @param alias
     *            The property alias we should (de)normalize with
     */
    public OmHttpsTransport(OmStoreItem item, String alias)
    {
        this(item, alias, CID);
    }

    /**
     * A variant of the constructor for derived classes.
     * 
     * @param item
     *            The item to wrap
     * @param alias
     *            The property alias we should (de)normalize with
     * @param cid
     *            The subtype
     */
    protected OmHttpsTransport(OmStoreItem item, String alias, String cid)
    {
        super(item, alias, cid);
    }

    /**
     * Get transport flavor.
     * 
     * @return HTTPS
     */
    public BCTransportType getFlavor()
    {
        return BCTransportType.HTTPS;
    }

    /**
     * Get the remote server identity.
     * 
     * @return The server certificate
     */
    public ICertificateCredential getRemoteServerIdentity()
    {
        return (ICertificateCredential) getCert();
    }

    /**
     * Set the remote server identity.
     * 
     * @param cred
     *            The credential
     */
    public void setRemoteServerIdentity(ICertificateCredential cred)
    {
        // The certificate is kept both through setCert and as the SSLServerCredentialName
        // property; the getter reads only getCert().
        setCert((OmKeyStoreItem) cred);
        setProperty("SSLServerCredentialName", cred);
    }

    /**
     * Get the authentication identity.
     * 
     * @return The client identity
     */
    public IPrivateKeyCredential getAuthenticationIdentity()
    {
        return (IPrivateKeyCredential) getKey();
    }

    /**
     * Set the authentication identity to use during the client
     * authentication part of an SSL handshake.
     * 
     * @param cred
     *            The credential
     */
    public void setAuthenticationIdentity(IPrivateKeyCredential cred)
    {
        // Both this method and setHostIdentity call setKey, so whichever is called last decides
        // what getKey() returns for both getters.
        setKey((OmKeyStoreItem) cred);
        setProperty("authenticationCredentialName", cred);
    }

    /**
     * Get the host identity.
     * 
     * @return The host identity
     */
    public IPrivateKeyCredential getHostIdentity()
    {
        // Returns the same getKey() credential as getAuthenticationIdentity().
        return (IPrivateKeyCredential) getKey();
    }

    /**
     * Set the host identity credential.
     * 
     * @param cred
     *            The credential
     */
    public void setHostIdentity(IPrivateKeyCredential cred)
    {
        setKey((OmKeyStoreItem) cred);
        setProperty("hostHttpsServerIdentityId", cred);
    }

    /**
     * Get the flag indicating if 2-way SSL handshake will be enforced for
     * this connection by demanding a client side security identity
     * certificate.
     * 
     * @return False for plain HTTPS
     */
    public boolean getRequiredClientAuthentication()
    {
        // Fixed at false for plain HTTPS; OmHttpsCaTransport overrides it with true.
        return false;
    }

    /**
     * Determine if session caching (reusing the same sockets) is disabled
     * for this connection.
     * 
     * @return True if disabled
     */
    public boolean isSessionCacheDisabled()
    {
        return asBool("disableSessionCache");
    }

    /**
     * Disable session caching.
     * 
     * @param disable
     *            True to disable caching
     */
    public void setSessionCacheDisabled(boolean disable)
    {
        setProperty("disableSessionCache", Boolean.toString(disable));
    }

    /**
     * Set the value of cipher grade.
     * 
     * @param grade
     *            The cipher grade value
     */
    public void setCipherGrade(BCHttpsCiphersConstant grade)
    {
        // grade must be non-null; it is stored by its toString() and read back through fromString.
        setProperty("cipherGrade", grade.toString());
    }

    /**
     * Get the value of cipher grade.
     * 
     * @return The cipher grade value
     */
    public BCHttpsCiphersConstant getCipherGrade()
    {
        String val = asString("cipherGrade");
        return BCHttpsCiphersConstant.fromString(val);
    }

    /**
     * determine if TLS is used or not.
     * 
     * @return true: TLS is used; false: not used.
     */
    public boolean canUseTLS()
    {
        return asBool("useTLS");
    }

    /**
     * <p>
     * Set the value of canUseTLS.
     * </p>
     */
    public void setUseTLS(boolean tls)
    {
        // Stored as the boolean passed, not through Boolean.toString as the other flags are.
        setProperty("useTLS", tls);
    }

    /**
     * determine if SSL is used or not.
     * 
     * @return true: SSL is used; false: not used.
     */
    public boolean canUseSSL()
    {
        return asBool("useSSL");
    }

    /**
     * Set the value of canUseSSL.
     */
    public void setUseSSL(boolean ssl)
    {
        setProperty("useSSL", ssl);
    }

    /**
     * Set the value of TLS version.
     * 
     * @param version
     *            the value to be set.
     */
    public void setTLSVersion(BCHttpsTLSVersionConstant version)
    {
        // version must be non-null; it is stored by its toString().
        setProperty("tlsVersion", version.toString());
    }

    /**
     * Get the value of TLS version to be used.
     * 
     * @return The TLS version.
     */
    public BCHttpsTLSVersionConstant getTLSVersion()
    {
        String val = asString("tlsVersion");
        // A value that fromString cannot resolve leads to the tlsVersion attribute being left out
        // on export.
        return BCHttpsTLSVersionConstant.fromString(val);
    }

    /**
     * Export implementation.
     * 
     * @return The exported root element
     */
    public Element exp(Element element, XDesc descr) throws B2BException
    {
        // The flavor decides both the element name and whether the key credentials are exported.
        boolean isCa = getFlavor() == BCTransportType.HTTPSCA;
        Element rootElem = getExportRoot(element, isCa ? "HttpsCATransport" : "HttpsTransport");

        rootElem.setAttribute("host", getHost());
        rootElem.setAttribute("port", getPort());
        rootElem.setAttribute("username", getUsername());
        rootElem.setAttribute("password", MiscUtil.encodeClearText(getPassword()));
        rootElem.setAttribute("useHTTPBasicAuthentication", getUserHttpBasicAuthentication() ? "true" : "false");
        rootElem.setAttribute("realm", getRealm());

        IUser u = getTrustedUser();
        if (u != null) {
            rootElem.setAttribute("authuser", u.getDisplayName());
        }

        rootElem.setAttribute("retryCount", Long.toString(getRetryCount()));
        rootElem.setAttribute("retryInterval", Long.toString(getRetryInterval()));
        rootElem.setAttribute("socketTimeout", Long.toString(getSocketTimeout()));

        rootElem.setAttribute("pgpSign", this.getPgpSign() ? "true" : "false");
        rootElem.setAttribute("pgpEncrypt", this.getPgpEnc() ? "true" : "false");
        rootElem.setAttribute("pgpCompress", this.getPgpCompress() ? "true" : "false");
        rootElem.setAttribute("pgpCompressAlgo", this.getPgpCompressionAlgo().toString());
        rootElem.setAttribute("pgpAsciiArmour", this.getPgpAsciiArmor() ? "true" : "false");
        rootElem.setAttribute("gisbNaesbPackage", this.getGisbNaesb() ? "true" : "false");
        rootElem.setAttribute("gisbReceiptSignature", this.getGisbReceiptSign() ? "true" : "false");
        rootElem.setAttribute("caqhPackage", this.getCaqhPackage() ? "true" : "false");
        rootElem.setAttribute("CAQHPackageType", this.getCaqhPackageType().toString());

        // Reused for each of the three credential checks below.
        ICredential cred;
        // In CA mode the host identity and the authentication identity are both getKey(), so both
        // attributes name the same credential.
        if (isCa && (cred = getHostIdentity()) != null) {
            rootElem.setAttribute("hostHttpsServerIdentityId", cred.getName());
            // Key credentials are registered with the descriptor under the exporter; the remote
            // server certificate below is only named.
            descr.addCred(descr.getExporter(), cred);
        }

        if ((cred = getRemoteServerIdentity()) != null) {
            rootElem.setAttribute("SSLServerCredentialName", cred.getName());
        }

        if (isCa && (cred = getAuthenticationIdentity()) != null) {
            rootElem.setAttribute("authenticationCredentialName", cred.getName());
            descr.addCred(descr.getExporter(), cred);
        }

        rootElem.setAttribute("disableSessionCache", this.isSessionCacheDisabled() ? "true" : "false");
        rootElem.setAttribute("cipherGrade", this.getCipherGrade().toString());
        rootElem.setAttribute("useTLS", this.canUseTLS() ? "true" : "false");
        rootElem.setAttribute("useSSL", this.canUseSSL() ? "true" : "false");
        // The tlsVersion attribute is written only when a version resolves.
        if (this.getTLSVersion() != null) {
            rootElem.setAttribute("tlsVersion", this.getTLSVersion().toString());
        }
        rootElem.setAttribute("inboundMessageNeedHTTPBasicAuthentication",
            isInboundMessageNeedHTTPBasicAuthentication() ? "true" : "false");
        // defaultExport runs after all the transport-specific attributes are set.
        defaultExport(rootElem, descr);
        // With no parent element, the root is returned without being attached.
        if (null!=element) {
            element.appendChild(rootElem);
        }
        return rootElem;
    }


}
