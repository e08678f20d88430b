/*
 * Narrows the CFI transport contract for the I5 variant. It redeclares the remote server identity
 * as a certificate credential and the authentication identity as a private-key credential.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

public interface ICfiI5Transport extends ICfiTransport {

	@Override
	public ICertificateCredential getRemoteServerIdentity();

	@Override
	public void setRemoteServerIdentity(ICertificateCredential credentialNameValue);

	/**
	 * @return auth identity
	 */
	@Override
	public IPrivateKeyCredential getAuthenticationIdentity();

	/**
	 * @param credentialNameValue
	 *            the auth identity to set
	 */
	@Override
	public void setAuthenticationIdentity(IPrivateKeyCredential credentialNameValue);

}
