/*
 * Configures an AS2 transport over HTTPS by extending the AS2 HTTP transport. The remote server
 * certificate and the client authentication key are mapped onto the inherited cert and key slots.
 * Session-cache, cipher grade, TLS and SSL use, and TLS version are added as named properties.
 * Host identity and the client-authentication requirement are not supported and throw
 * BCIllegalMethodException. exp repeats the AS2 HTTP attribute set under an AS2HttpsTransport
 * element rather than calling the parent export. It then adds credential names and the HTTPS
 * values.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.common.BCHttpsTLSVersionConstant;
import com.tibco.ax.fw.cfg.common.BCIllegalMethodException;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IAS2HttpsTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import org.w3c.dom.Element;

public class OmAS2HttpsTransport extends OmAS2HttpTransport implements IAS2HttpsTransport {

    public static final String CID = BCTransportType.AS2_HTTPS.toString();

    public OmAS2HttpsTransport() {
        super(CID);
    }

    public OmAS2HttpsTransport(OmStoreItem p, String alias) {
        super(p, alias, CID);
    }

    protected OmAS2HttpsTransport(String cid) {
        super(cid);
    }

    protected OmAS2HttpsTransport(OmStoreItem p, String alias, String cid) {
        super(p, alias, cid);
    }

    @Override
    public BCTransportType getFlavor() {
        return BCTransportType.AS2_HTTPS;
    }

    @Override
    public ICertificateCredential getRemoteServerIdentity() {
        // The inherited cert slot holds the server certificate. The cast assumes whatever was
        // stored there implements ICertificateCredential.
        return (ICertificateCredential) getCert();
    }

    @Override
    public void setRemoteServerIdentity(ICertificateCredential cred) {
        // cred must be an OmKeyStoreItem (or null), since it is cast before being stored; other
        // ICertificateCredential implementations throw ClassCastException.
        setCert((OmKeyStoreItem) cred);
    }

    @Override
    public IPrivateKeyCredential getAuthenticationIdentity() {
        return (IPrivateKeyCredential) getKey();
    }

    @Override
    public void setAuthenticationIdentity(IPrivateKeyCredential cred) {
        // The authentication key shares the inherited key slot, so it is cast to OmKeyStoreItem
        // just like the server certificate.
        setKey((OmKeyStoreItem) cred);
    }

    @Override
    public IPrivateKeyCredential getHostIdentity() {
        // The host identity getter and setter, and getRequiredClientAuthentication,
        // unconditionally throw BCIllegalMethodException, so callers handling this flavor must not
        // use them.
        throw new BCIllegalMethodException("getHostIdentity");
    }

    @Override
    public void setHostIdentity(IPrivateKeyCredential cred) {
        throw new BCIllegalMethodException("setHostIdentity");

    }

    @Override
    public boolean getRequiredClientAuthentication() {
        throw new BCIllegalMethodException("getRequiredClientAuthentication");
    }

    @Override
    public boolean isSessionCacheDisabled() {
        return asBool("disableSessionCache");
    }

    @Override
    public void setSessionCacheDisabled(boolean disable) {
        setProperty("disableSessionCache", Boolean.toString(disable));
    }

    @Override
    public void setCipherGrade(BCHttpsCiphersConstant grade) {
        // grade must be non-null because toString is called on it. getCipherGrade converts the
        // stored text back with BCHttpsCiphersConstant.fromString.
        setProperty("cipherGrade", grade.toString());
    }

    @Override
    public BCHttpsCiphersConstant getCipherGrade() {
        String val = asString("cipherGrade");
        return BCHttpsCiphersConstant.fromString(val);
    }

    @Override
    public boolean canUseTLS() {
        return asBool("useTLS");
    }

    @Override
    public void setUseTLS(boolean tls) {
        setProperty("useTLS", tls);
    }

    @Override
    public boolean canUseSSL() {
        return asBool("useSSL");
    }

    @Override
    public void setUseSSL(boolean ssl) {
        setProperty("useSSL", ssl);
    }

    @Override
    public void setTLSVersion(BCHttpsTLSVersionConstant version) {
        // Like the cipher grade, version is stored through toString and must be non-null.
        // getTLSVersion converts it back with fromString.
        setProperty("tlsVersion", version.toString());
    }

    @Override
    public BCHttpsTLSVersionConstant getTLSVersion() {
        String val = asString("tlsVersion");
        return BCHttpsTLSVersionConstant.fromString(val);
    }

    @Override
    public Element exp(Element element, XDesc desc) throws B2BException {

        // The attribute list duplicates the one in the AS2 HTTP export, so a new AS2 setting must
        // be added to both methods to be exported by both flavors.
        Element rootElem = getExportRoot(element, "AS2HttpsTransport");
        rootElem.setAttribute("host", getHost());
        rootElem.setAttribute("port", getPort());
        rootElem.setAttribute("username", getUsername());
        rootElem.setAttribute("password", MiscUtil.encodeClearText(getPassword()));
        rootElem.setAttribute("useHTTPBasicAuthentication", getUserHttpBasicAuthentication() ? "true" : "false");
        rootElem.setAttribute("realm", getRealm());
        rootElem.setAttribute("retryCount", Long.toString(getRetryCount()));
        IUser u = getTrustedUser();
        if (u != null)
            rootElem.setAttribute("authuser", u.getDisplayName());
        rootElem.setAttribute("retryInterval", Long.toString(getRetryInterval()));
        rootElem.setAttribute("socketTimeout", Long.toString(getSocketTimeout()));
        rootElem.setAttribute("httpAs2From", getAS2From());
        rootElem.setAttribute("httpAs2To", getAS2To());
        rootElem.setAttribute("httpCanEncrypt", getEncrypt() ? "true" : "false");
        rootElem.setAttribute("httpIsNRRequired", getNRR() ? "true" : "false");
        rootElem.setAttribute("httpReceiptTimeout", Long.toString(getReceiptTimeout()));
        rootElem.setAttribute("httpMimeSubject", getMimeSubject());
        rootElem.setAttribute("httpCanSign", getSign() ? "true" : "false");
        rootElem.setAttribute("signChoice", getSignScheme().name());
        rootElem.setAttribute("rsaEncryptionChoice", getRSAEncryptionScheme());
        rootElem.setAttribute("httpRequestReceipt", getRequestReceipt().toString());
        rootElem.setAttribute("httpReturnReceiptURL", getReturnReceiptUrl());
        rootElem.setAttribute("httpCompressionChoice", getCompressionChoice().toString());
        rootElem.setAttribute("httpCanCompress", getCompress() ? "true" : "false");
        rootElem.setAttribute("HTTP10Compatible", isHTTP10Compatible() ? "true" : "false");

        ICredential cred = getRemoteServerIdentity();
        // Only the name of the server certificate is written; unlike the authentication
        // credential, it is not registered with desc.
        if (cred != null)
            rootElem.setAttribute("SSLServerCredentialName", cred.getName());
        cred = getAuthenticationIdentity();
        if (cred != null) {
            rootElem.setAttribute("authenticationCredentialName", cred.getName());
            // The authentication credential is also handed to desc together with its exporter, so
            // desc must be non-null whenever a key is set.
            desc.addCred(desc.getExporter(), cred);
        }
        rootElem.setAttribute("disableSessionCache", isSessionCacheDisabled() ? "true" : "false");

        // https flavor-specific values
        rootElem.setAttribute("cipherGrade", getCipherGrade().toString());
        rootElem.setAttribute("useTLS", canUseTLS() ? "true" : "false");
        rootElem.setAttribute("useSSL", canUseSSL() ? "true" : "false");
        // tlsVersion is omitted when no version converts from the stored text. Each getTLSVersion
        // call re-reads and re-converts the property.
        if (getTLSVersion() != null) {
            rootElem.setAttribute("tlsVersion", getTLSVersion().toString());
        }

        defaultExport(rootElem, desc);
        // The root is attached only when a parent element was supplied; it is returned either way.
        if (element != null) {
            element.appendChild(rootElem);
        }
        return rootElem;
    }

}
