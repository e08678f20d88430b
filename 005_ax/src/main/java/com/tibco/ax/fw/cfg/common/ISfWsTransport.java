/*
 * Declares channel connection settings. Host, port and subject are held as Strings. A certificate
 * credential covers the remote server, while private key credentials cover authentication and the
 * host identity. A session cache switch and a cipher grade complete the set.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

public interface ISfWsTransport extends IChannelInfo {

	public String getHost();

	public void setHost(String host);

	/**
	 * The port is a String, so numeric parsing and range checks fall to the code that uses it.
	 */
	public String getPort();

	public void setPort(String port);

	public String getSubject();

	public void setSubject(String subject);

	public ICertificateCredential getRemoteServerIdentity();

	public void setRemoteServerIdentity(
			ICertificateCredential remoteServerIdentity);

	public IPrivateKeyCredential getAuthenticationIdentity();

	public void setAuthenticationIdentity(
			IPrivateKeyCredential authenticationIdentity);

	public IPrivateKeyCredential getHostIdentity();

	public void setHostIdentity(IPrivateKeyCredential hostIdentity);

	/**
	 * Client authentication has a getter only, so it cannot be changed through this interface.
	 */
	public boolean getRequiredClientAuthentication();

	public boolean isSessionCacheDisabled();

	public void setSessionCacheDisabled(boolean sessionCacheDisabled);

	public void setCipherGrade(BCHttpsCiphersConstant cipherGrade);

	public BCHttpsCiphersConstant getCipherGrade();
}
