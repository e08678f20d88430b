/*
 * Configuration object for an AS2 transport over HTTPS, built on the AS2 HTTP transport and adding
 * TLS settings. The remote server certificate and the client authentication key are kept in the
 * inherited cert and key slots, and the accessors cast them to the credential interfaces. The
 * host-identity and client-authentication-requirement accessors always throw
 * BCIllegalMethodException. Session-cache, cipher-grade, TLS/SSL and TLS-version choices are
 * stored as named properties. exp writes all the AS2 HTTP attributes itself, then the credential
 * names and TLS settings, into an AS2HttpsTransport element.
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

public class OmAS2HttpsTransport extends OmAS2HttpTransport
	implements IAS2HttpsTransport {

	/**
	 * Class id for this flavor. It is passed up through the protected constructor of
	 * OmAS2HttpTransport, so the parent's own id is not used.
	 */
	public static final String CID =
		BCTransportType.AS2_HTTPS.toString();

	public OmAS2HttpsTransport() {
		super(CID);
	}

	public OmAS2HttpsTransport(OmStoreItem storeItem, String alias) {
		super(storeItem, alias, CID);
	}

	/**
	 * These protected constructors let a further subclass pass its own class id.
	 */
	protected OmAS2HttpsTransport(String cid) {
		super(cid);
	}

	protected OmAS2HttpsTransport(
		OmStoreItem storeItem,
		String alias,
		String cid) {
		super(storeItem, alias, cid);
	}

	public BCTransportType getFlavor() {
		return BCTransportType.AS2_HTTPS;
	}

	/**
	 * The remote server's certificate is kept in the inherited cert slot and cast to
	 * ICertificateCredential when read.
	 */
	public ICertificateCredential getRemoteServerIdentity() {
		return (ICertificateCredential) getCert();
	}

	public void setRemoteServerIdentity(ICertificateCredential cred) {
		// The setter casts the argument to OmKeyStoreItem, so any credential passed in must be an
		// OmKeyStoreItem.
		setCert((OmKeyStoreItem) cred);
	}

	/**
	 * The client authentication key shares the inherited key slot, with the same cast when reading
	 * and when writing.
	 */
	public IPrivateKeyCredential getAuthenticationIdentity() {
		return (IPrivateKeyCredential) getKey();
	}

	public void setAuthenticationIdentity(IPrivateKeyCredential cred) {
		setKey((OmKeyStoreItem) cred);
	}

	/**
	 * A host identity is not part of this transport; both of its accessors throw instead of
	 * returning or storing a value.
	 */
	public IPrivateKeyCredential getHostIdentity() {
		throw new BCIllegalMethodException("getHostIdentity");
	}

	public void setHostIdentity(IPrivateKeyCredential cred) {
		throw new BCIllegalMethodException("setHostIdentity");
	}

	/**
	 * Like the host-identity accessors, this flag is not supported here and always throws.
	 */
	public boolean getRequiredClientAuthentication() {
		throw new BCIllegalMethodException(
			"getRequiredClientAuthentication");
	}

	public boolean isSessionCacheDisabled() {
		return asBool("disableSessionCache");
	}

	public void setSessionCacheDisabled(boolean disable) {
		setProperty(
			"disableSessionCache",
			Boolean.toString(disable));
	}

	/**
	 * The grade is stored through toString and read back through
	 * BCHttpsCiphersConstant.fromString.
	 */
	public void setCipherGrade(BCHttpsCiphersConstant grade) {
		setProperty("cipherGrade", grade.toString());
	}

	public BCHttpsCiphersConstant getCipherGrade() {
		String val = asString("cipherGrade");
		return BCHttpsCiphersConstant.fromString(val);
	}

	public boolean canUseTLS() {
		return asBool("useTLS");
	}

	public void setUseTLS(boolean tls) {
		// This uses the setProperty overload that takes a boolean directly, unlike the
		// string-based flags above.
		setProperty("useTLS", tls);
	}

	public boolean canUseSSL() {
		return asBool("useSSL");
	}

	public void setUseSSL(boolean ssl) {
		setProperty("useSSL", ssl);
	}

	/**
	 * The TLS version uses the same store-as-text and fromString round trip as the cipher grade.
	 */
	public void setTLSVersion(BCHttpsTLSVersionConstant version) {
		setProperty("tlsVersion", version.toString());
	}

	public BCHttpsTLSVersionConstant getTLSVersion() {
		String val = asString("tlsVersion");
		return BCHttpsTLSVersionConstant.fromString(val);
	}

	/**
	 * Builds an AS2HttpsTransport root. It repeats the AS2 HTTP attribute writes instead of
	 * calling the parent's exp, so any attribute added to the parent's export must be added here
	 * as well. It then adds credential names and TLS settings, applies defaultExport, and appends
	 * the root to the parent when one is given.
	 */
	public Element exp(Element element, XDesc desc) throws B2BException {

		Element rootElem = getExportRoot(element, "AS2HttpsTransport");
		rootElem.setAttribute("host", getHost());
		rootElem.setAttribute("port", getPort());
		rootElem.setAttribute("username", getUsername());
		rootElem.setAttribute(
			"password",
			MiscUtil.encodeClearText(getPassword()));
		rootElem.setAttribute(
			"useHTTPBasicAuthentication",
			getUserHttpBasicAuthentication() ? "true" : "false");
		rootElem.setAttribute("realm", getRealm());
		rootElem.setAttribute(
			"retryCount",
			Long.toString(getRetryCount()));

		// The authuser attribute is added only when a trusted user is set.
		IUser user = getTrustedUser();
		if (user != null)
			rootElem.setAttribute("authuser", user.getDisplayName());

		rootElem.setAttribute(
			"retryInterval",
			Long.toString(getRetryInterval()));
		rootElem.setAttribute(
			"socketTimeout",
			Long.toString(getSocketTimeout()));
		rootElem.setAttribute(
			"httpAs2From",
			getAS2From());
		rootElem.setAttribute("httpAs2To", getAS2To());
		rootElem.setAttribute(
			"httpCanEncrypt",
			getEncrypt() ? "true" : "false");
		rootElem.setAttribute(
			"httpIsNRRequired",
			getNRR() ? "true" : "false");
		rootElem.setAttribute(
			"httpReceiptTimeout",
			Long.toString(getReceiptTimeout()));
		rootElem.setAttribute(
			"httpMimeSubject",
			getMimeSubject());
		rootElem.setAttribute(
			"httpCanSign",
			getSign() ? "true" : "false");
		rootElem.setAttribute(
			"httpRequestReceipt",
			getRequestReceipt().toString());
		rootElem.setAttribute(
			"httpReturnReceiptURL",
			getReturnReceiptUrl());
		rootElem.setAttribute(
			"httpCompressionChoice",
			getCompressionChoice().toString());
		rootElem.setAttribute(
			"httpCanCompress",
			getCompress() ? "true" : "false");

		// For the server certificate, only its name is exported.
		ICredential cred = getRemoteServerIdentity();
		if (cred != null)
			rootElem.setAttribute(
				"SSLServerCredentialName",
				cred.getName());

		// Besides exporting the key's name, the authentication credential is registered with the
		// export descriptor under its exporter, so the export also carries that credential.
		cred = getAuthenticationIdentity();
		if (cred != null) {
			rootElem.setAttribute(
				"authenticationCredentialName",
				cred.getName());
			desc.addCred(desc.getExporter(), cred);
		}

		rootElem.setAttribute(
			"disableSessionCache",
			isSessionCacheDisabled() ? "true" : "false");
		rootElem.setAttribute(
			"cipherGrade",
			getCipherGrade().toString());
		rootElem.setAttribute(
			"useTLS",
			canUseTLS() ? "true" : "false");
		rootElem.setAttribute(
			"useSSL",
			canUseSSL() ? "true" : "false");
		// tlsVersion is written only when a version has been set, so a transport without one
		// exports no such attribute.
		if (getTLSVersion() != null)
			rootElem.setAttribute(
				"tlsVersion",
				getTLSVersion().toString());

		// defaultExport runs after all transport-specific attributes have been set.
		defaultExport(rootElem, desc);

		if (element != null)
			element.appendChild(rootElem);

		return rootElem;

	}

}
