/*
 * Configuration object for an AS3 transport over FTPS, extending the AS3 FTP transport with a
 * server certificate, a client key and a secure mode. The credential setters fill the inherited
 * cert and key slots and also record the credential's oid as a named property.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCFtpsConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IAS3FtpsTransport;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

public class OmAS3FtpsTransport extends OmAS3FtpTransport
	implements IAS3FtpsTransport {

	public static final String CID =
		BCTransportType.AS3_FTPS.toString();

	public OmAS3FtpsTransport() {
		super(CID);
	}

	public OmAS3FtpsTransport(OmStoreItem storeItem, String alias) {
		super(storeItem, alias, CID);
	}

	public BCTransportType getFlavor() {
		return BCTransportType.AS3_FTPS;
	}

	public ICertificateCredential getRemoteServerIdentity() {
		return (ICertificateCredential) getCert();
	}

	/**
	 * Besides filling the cert slot, the oid string from OmUtil.safeGetOidAsString is stored as
	 * SSLServerCredentialName, so the credential is also referenced by property.
	 */
	public void setRemoteServerIdentity(ICertificateCredential cred) {
		setCert((OmKeyStoreItem) cred);
		setProperty(
			"SSLServerCredentialName",
			OmUtil.safeGetOidAsString(cred));
	}

	public IPrivateKeyCredential getAuthenticationIdentity() {
		return (IPrivateKeyCredential) getKey();
	}

	/**
	 * The authentication key is treated the same way, with its oid string stored under
	 * authenticationCredentialName.
	 */
	public void setAuthenticationIdentity(IPrivateKeyCredential cred) {
		setKey((OmKeyStoreItem) cred);
		setProperty(
			"authenticationCredentialName",
			OmUtil.safeGetOidAsString(cred));
	}

	public void setSecureMode(BCFtpsConstant mode) {
		setProperty("secureMode", mode);
	}

	/**
	 * Returns null when no secureMode property exists at all; otherwise the stored text is parsed
	 * with BCFtpsConstant.fromString.
	 */
	public BCFtpsConstant getSecureMode() {
		IPropertyValue property =
			getPropertyByName("secureMode");
		if (property == null)
			return null;
		else
			return BCFtpsConstant.fromString(
				asString("secureMode"));
	}

}
