package com.tibco.ax.fw.webengine.ddtp;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpsConfigWrapper;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;

public class SecureDdtpWrapper extends HttpsConfigWrapper {

	private IPrivateKeyCredential mPeerKey;

	
	/**
	 * @param keys an array of private key credential
	 * @throws B2BException in case of error during setup
	 */
	public SecureDdtpWrapper(IPrivateKeyCredential []keys) throws B2BException
	{
		// keys[0] is the remote peer and keys[1] is the local authentication identity, so the
		// array needs at least two entries. A shorter array fails with an index error, wrapped as
		// B2BException.
		super("");
		try
		{
			// Ciphers below 128 bits are disabled. TLS is on, while SSLv3 and basic auth are off.
			mGrade      = BCHttpsCiphersConstant.DISABLED_BELOW_128BIT;
			mPeerKey    = keys[0];
			setAuthenticationIdentity(keys[1]);
			setHighSecPref("LOW");
			setUseSslv3(false);
			setUseTls(true);
			setBasicAuth(false);
		}
		catch (Exception e)
		{
			throw new B2BException(e);
		}
	}
	

	

	/**
	 * Gets remote server identity.
	 */
	public String getRemoteServerIdentityId() {
		
		return this.mPeerKey.getOidAsString();
	}

	public Cert getRemoteServerIdentityCert() {
		
		try
		{
			// Uses the first certificate of the peer's encryption chain. Any failure returns null
			// rather than throwing.
			return CertFactory.createCert(mPeerKey.getEncryptionCertChain()[0]);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Is the https connection secure?
	 * 
	 * @return boolean indicating whether or not 
	 *         this connection is for example using SSL
	 *         (which would return true)
	 */
	public boolean isSecure() {
		return true;
	}	
}
