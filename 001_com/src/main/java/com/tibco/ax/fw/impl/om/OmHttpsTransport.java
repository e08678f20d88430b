/*
 * Stores and reads the settings of an HTTPS outbound transport as named properties on top of the
 * HTTP transport base, and writes them out as an XML export element. Server-certificate and
 * private-key credentials are kept in the inherited certificate and key slots, and each credential
 * setter also records the credential under its own property name. The exp method gathers the
 * inherited HTTP, retry, PGP, GISB and CAQH values and the TLS settings into one element, adding
 * credentials to the export descriptor only for the CA flavor.
 */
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

public class OmHttpsTransport extends OmHttpTransport implements IHttpsTransport {
	/**
	 * Public constructors use CID, the HTTPS flavor text, as the component id.
	 */
	public OmHttpsTransport() {
		this(CID);
	}
	
	/**
	 * Subclasses pass their own component id through the protected constructors.
	 */
	protected OmHttpsTransport(String cid) {
		super(cid);
	}
	
	public OmHttpsTransport(OmStoreItem parent, String alias) {
		this(parent, alias, CID);
	}
	
	protected OmHttpsTransport(OmStoreItem parent, String alias, String cid) {
		super(parent, alias, cid);
	}

	@Override
	public BCTransportType getFlavor() {
		return BCTransportType.HTTPS;
	}

	@Override
	public ICertificateCredential getRemoteServerIdentity() {
		// Casts the inherited certificate slot, so whatever setCert stored must implement
		// ICertificateCredential.
		return (ICertificateCredential) getCert();
	}

	@Override
	public void setRemoteServerIdentity(ICertificateCredential cred) {
		setCert((OmKeyStoreItem) cred);
		setProperty("SSLServerCredentialName", cred);
	}

	@Override
	public IPrivateKeyCredential getAuthenticationIdentity() {
		// Shares the single key slot with getHostIdentity, so both return the same credential and
		// the last call to setAuthenticationIdentity or setHostIdentity wins.
		return (IPrivateKeyCredential) getKey();
	}
	
	@Override
	public void setAuthenticationIdentity(IPrivateKeyCredential cred) {
		// Overwrites any key set by setHostIdentity; only the property name written next tells the
		// two roles apart.
		setKey((OmKeyStoreItem) cred);
		setProperty("authenticationCredentialName", cred);
	}

	@Override
	public IPrivateKeyCredential getHostIdentity() {
		return (IPrivateKeyCredential) getKey();
	}
	
	@Override
	public void setHostIdentity(IPrivateKeyCredential cred) {
		setKey((OmKeyStoreItem) cred);
		setProperty("hostHttpsServerIdentityId", cred);
	}

	@Override
	public boolean getRequiredClientAuthentication() {
		// client authentication is never required for this transport
		return false;
	}

	@Override
	public boolean isSessionCacheDisabled() {
		// Reads back the text written by setSessionCacheDisabled.
		return asBool("disableSessionCache");
	}

	@Override
	public void setSessionCacheDisabled(boolean disable) {
		setProperty("disableSessionCache", Boolean.toString(disable));
	}

	@Override
	public void setCipherGrade(BCHttpsCiphersConstant grade) {
		setProperty("cipherGrade", grade.toString());
	}

	@Override
	public BCHttpsCiphersConstant getCipherGrade() {
		String val = asString("cipherGrade");
		// fromString turns the stored text back into the enum, the counterpart of the toString
		// used in setCipherGrade.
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
		setProperty("tlsVersion", version.toString());
	}
	
	@Override
	public BCHttpsTLSVersionConstant getTLSVersion() {
		String val = asString("tlsVersion");
		return BCHttpsTLSVersionConstant.fromString(val);
	}

	/**
	 * Exports all HTTPS transport properties into a new export element,
	 * appending it to the given element when one is supplied.
	 */
	@Override
	public Element exp(final Element element, final XDesc descr) throws B2BException {
		// With this class's own getFlavor this is false; it is true only for a subclass whose
		// getFlavor returns HTTPSCA, which changes the root element name and enables the
		// credential export below.
		boolean isCa = (getFlavor() == BCTransportType.HTTPSCA);
		Element rootElem = getExportRoot(element, isCa ? "HttpsCATransport" : "HttpsTransport");
		rootElem.setAttribute("host", getHost());
		rootElem.setAttribute("port", getPort());
		rootElem.setAttribute("username", getUsername());
		// The password goes through MiscUtil.encodeClearText instead of being written as held.
		rootElem.setAttribute("password", MiscUtil.encodeClearText(getPassword()));
		rootElem.setAttribute("useHTTPBasicAuthentication", getUserHttpBasicAuthentication()?"true":"false");
		rootElem.setAttribute("realm", getRealm());
		
		// authuser is written only when a trusted user is set, so its absence in the export means
		// none.
		IUser user = getTrustedUser();
		if (user != null) {
			rootElem.setAttribute("authuser", user.getDisplayName());
		}
		
		rootElem.setAttribute("retryCount", Long.toString(getRetryCount()));
		rootElem.setAttribute("retryInterval", Long.toString(getRetryInterval()));
		rootElem.setAttribute("socketTimeout", Long.toString(getSocketTimeout()));
		rootElem.setAttribute("pgpSign", getPgpSign()?"true":"false");
		rootElem.setAttribute("pgpEncrypt", getPgpEnc()?"true":"false");
		rootElem.setAttribute("pgpCompress", getPgpCompress()?"true":"false");
		rootElem.setAttribute("pgpCompressAlgo", getPgpCompressionAlgo().toString());
		rootElem.setAttribute("pgpAsciiArmour", getPgpAsciiArmor()?"true":"false");		
		rootElem.setAttribute("gisbNaesbPackage", getGisbNaesb()?"true":"false");
		rootElem.setAttribute("gisbNaesbVersion", getGisbVersion().toString());
		rootElem.setAttribute("gisbReceiptSignature", getGisbReceiptSign()?"true":"false");
		rootElem.setAttribute("caqhPackage", getCaqhPackage()?"true":"false");
		rootElem.setAttribute("CAQHPackageType", getCaqhPackageType().toString());
		rootElem.setAttribute("HTTP10Compatible", isHTTP10Compatible()?"true":"false");
		
		ICredential hostCred;
		// The assignment inside the condition runs only for the CA flavor; the credential is named
		// in an attribute and also registered with the descriptor so it is exported alongside.
		if (isCa && ((hostCred = getHostIdentity()) != null)) {
			rootElem.setAttribute("hostHttpsServerIdentityId", hostCred.getName());
			descr.addCred(descr.getExporter(), hostCred);
		}
		
		// The remote server certificate is named for every flavor but, unlike the two CA
		// credentials, is not added to the descriptor.
		ICredential credential = getRemoteServerIdentity();
		if (credential != null) {
			rootElem.setAttribute("SSLServerCredentialName", credential.getName());
		}
		
		if (isCa && ((credential = getAuthenticationIdentity()) != null)) {
			rootElem.setAttribute("authenticationCredentialName", credential.getName());
			descr.addCred(descr.getExporter(), credential);
		}

		// TODO: Should we export cipher stuff only if values are set?
		rootElem.setAttribute("disableSessionCache", isSessionCacheDisabled() ? "true" : "false");
		rootElem.setAttribute("cipherGrade", getCipherGrade().toString());
		rootElem.setAttribute("useTLS", canUseTLS() ? "true" : "false");
		rootElem.setAttribute("useSSL", canUseSSL() ? "true" : "false");
		// tlsVersion is left out when the stored value maps to no constant, whereas cipherGrade
		// above is always written.
		if (getTLSVersion() != null) {
			rootElem.setAttribute("tlsVersion", getTLSVersion().toString());
		}
		
		rootElem.setAttribute("inboundMessageNeedHTTPBasicAuthentication", isInboundMessageNeedHTTPBasicAuthentication() ? "true" : "false");

		// The base class's defaultExport runs on the root only after all HTTPS attributes are set.
		defaultExport(rootElem, descr);
		
		// With a null parent the element is only returned, leaving the caller to place it.
		if (element != null) {
			element.appendChild(rootElem);
		}
		
		return rootElem;
	}

	/**
	 * Default component id: the HTTPS flavor as text, matching what getFlavor reports.
	 */
	public static final String CID = BCTransportType.HTTPS.toString();
}
