/*
 * Holds the TLS settings for an outbound HTTPS connection on top of the base HTTP settings: the
 * remote server certificate credential, the client private key, session cache, cipher grade,
 * null-cipher and high-security preferences, trusted certificates, and the SSLv3 and TLS switches.
 * Each constructor first lets the parent parse the URL or the message context, then calls init(),
 * which copies the trusted certificates and the security-level preference from a configuration
 * repository fetched once when the class loads. Callers read the settings through getters, some of
 * which turn the configured enums into int codes.
 */
package com.tibco.ax.fw.runtime.outbound.transport.http;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.common.BCHttpsTLSVersionConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;

/**
 * A wrapper class for the HTTPS transport info.
 */
public class HttpsConfigWrapper extends HttpConfigWrapper {

    /**
     * Certificate credential expected from the remote server; while it is null, the three id and
     * cert getters below return null.
     */
    protected ICertificateCredential mRemoteServerIdentity;
    protected IPrivateKeyCredential mPrivateKey;
    protected boolean mRequiresClientAuth = false;
    protected boolean disableCache = false;
    protected BCHttpsCiphersConstant mGrade;
    protected boolean wantNullCipher = false;
    /**
     * Security-level preference; it stays "UNDEF" unless init() finds a repository, and only the
     * exact value "HIGH" makes isHighSecPref() true.
     */
    protected String wantHighSec = "UNDEF";
    /**
     * SSLv3 and TLS both start as allowed; only the MessageContext constructor and the setters
     * change them.
     */
    protected boolean isSsl = true;
    protected boolean isTls = true;
    protected TrustedCerts trusted;
    protected BCHttpsTLSVersionConstant mTlsVersion;
    /**
     * Shared by every instance through init(); null when the lookup in the static block fails.
     */
    private static IRepository handle = null;

    static
    {
        // Any exception from the bootstrap lookup is caught so class loading still succeeds;
        // init() then leaves the trusted certificates and the preference at their defaults.
        try {
            handle = RuntimeBootstrap.sGetInstance().getConfigHandle();
        } catch (Exception e) {
            handle = null;
        }
    }
    /**
     * Create an https transport based on the URL.
     */
    public HttpsConfigWrapper(String url) {
        super(url, BCTransportType.HTTPS);
        // The URL constructors set no credentials, cipher grade or TLS version, so
        // getCipherGradeInt() returns 0 and getTLSVersion() returns 0x0301 for these objects.
        init();
    }

    /**
     * Create a transport of the given type based on the URL.
     */
    public HttpsConfigWrapper(String url, BCTransportType type) {
        super(url, type);
        init();
    }

    /**
     * Create an HTTPS or HTTPS-based transport based on the MessageContext.
     */
    public HttpsConfigWrapper(MessageContext msgContext,
                              IHttpsTransport trInfo) {
        super(msgContext, trInfo);

        mRemoteServerIdentity = trInfo.getRemoteServerIdentity();
        mPrivateKey = trInfo.getAuthenticationIdentity();
        disableCache = trInfo.isSessionCacheDisabled();
        mGrade = trInfo.getCipherGrade();
        // With no key in the transport info, the key is taken from the protocol binding between
        // sender and receiver as seen by the sender; any exception there leaves mPrivateKey null.
        try {
            if(mPrivateKey==null)
                mPrivateKey = msgContext.getConfigReader().getProtocolBinding(msgContext.getFromParticipant(), msgContext.getToParticipant()).getView(msgContext.getFromParticipant()).getAuthenticationKey();
        } catch (Exception e) {
        }

        // init() only fills the trusted certificates and the preference; the SSL and TLS flags and
        // the TLS version are copied from the transport info afterwards.
        init();
        setUseSslv3(trInfo.canUseSSL());
        setUseTls(trInfo.canUseTLS());
        mTlsVersion = trInfo.getTLSVersion();
    }

    public ICertificateCredential getRemoteServerIdentity() {
        return mRemoteServerIdentity;
    }

    public void setRemoteServerIdentity(ICertificateCredential id) {
        mRemoteServerIdentity = id;
    }

    /**
     * Return the private key or null if not set.
     *
     * @return mPrivateKey Key data or null if not available.
     */
    public IPrivateKeyCredential getAuthenticationIdentity() {
       return mPrivateKey;
    }

    public void setAuthenticationIdentity(IPrivateKeyCredential key) {
        mPrivateKey = key;
    }

    public boolean isDisableCache() {
        return disableCache;
    }

    public void setDisableCache(boolean disable) {
        disableCache = disable;
    }

    /**
     * Return the cipher grade as an int value.
     */
    public int getCipherGradeInt() {
        // Identity comparison per grade: NONE gives 0, DISABLED_EXPORT 1, and so on up to
        // DISABLED_BELOW_256BIT 4; a null or other grade also gives 0, so 0 does not tell NONE
        // from unset.
        if ( mGrade==BCHttpsCiphersConstant.NONE ) {
            return 0;
        }
        if ( mGrade==BCHttpsCiphersConstant.DISABLED_EXPORT ) {
            return 1;
        }
        if ( mGrade==BCHttpsCiphersConstant.DISABLED_BELOW_128BIT ) {
            return 2;
        }
        if ( mGrade==BCHttpsCiphersConstant.DISABLED_128BIT_AND_BELOW ) {
            return 3;
        }
        if ( mGrade==BCHttpsCiphersConstant.DISABLED_BELOW_256BIT ) {
            return 4;
        }
        return 0;
    }

    public BCHttpsCiphersConstant getCipherGrade() {
        return mGrade;
    }

    public boolean isNullCipher() {
        return wantNullCipher;
    }

    public void setNullCipher( boolean wantNullCipher ) {
        this.wantNullCipher = wantNullCipher;
    }

    public void setHighSecPref( String wantHighSec ) {
        this.wantHighSec = wantHighSec;
    }

    public String getHighSecPref() {
        return wantHighSec;
    }

    public boolean isHighSecPref() {
         return "HIGH".equals( getHighSecPref() );
    }

    public TrustedCerts getTrustedCerts() {
        return trusted;
    }

    public void setTrustedCerts( TrustedCerts certs ) {
        this.trusted = certs;
    }

    /**
     * Return the ssl usage check option.
     */
    public boolean canUseSslv3() {
        return isSsl;
    }

    /**
     * Set the ssl usage option.
     */
     public void setUseSslv3( boolean ssl ) {
         this.isSsl = ssl;
     }

    /**
     * Return the tls usage check option.
     */
     public boolean canUseTls() {
         return isTls;
     }

    /**
     * Set the tls usage option.
     */
     public void setUseTls( boolean tls ) {
         this.isTls = tls;
     }

    /*
     * Return the protocol specific to the TLS version.
     */
     public int getTLSVersion() {
         // Each version enum maps to its protocol version number, for example TLS12 gives 0x0303;
         // a null or unmatched version falls back to 0x0301, the TLS10 value.
         if ( mTlsVersion==BCHttpsTLSVersionConstant.TLS10 ) {
             return 0x0301;
         }
         if ( mTlsVersion==BCHttpsTLSVersionConstant.TLS11 ) {
             return 0x0302;
         }
         if ( mTlsVersion==BCHttpsTLSVersionConstant.TLS12 ) {
             return 0x0303;
         }
         return 0x0301;
     }

    /**
     * These lookups check for a null credential first and then return null instead of throwing.
     */
    public String getAuthenticationKeyId() {
        return (getAuthenticationIdentity()!=null)? getAuthenticationIdentity().getOidAsString() : null;
    }

    public String getRemoteServerIdentityId() {
        return (getRemoteServerIdentity()!=null)? getRemoteServerIdentity().getOidAsString() : null;
    }

    public Cert getRemoteServerIdentityCert() {
        return (getRemoteServerIdentity()!=null)? getRemoteServerIdentity().getCert() : null;
    }

    public boolean isSecure() {
        return true;
    }

    /**
     * Returns null, so this class supplies no preferred cipher suite list.
     */
    public int[] getPreferredCipherSuites() {
       return null;
    }

    private void init( ) {
        // When the repository is present, its current values overwrite the trusted certificates
        // and preference on each construction.
        if (handle != null)
        {
            setTrustedCerts( handle.getKeyStore().getTrustedCerts() );
            setHighSecPref( handle.getSystemStore().getServerInfo().getBcProperties().getSecurityLevel() );
        }
    }
}
