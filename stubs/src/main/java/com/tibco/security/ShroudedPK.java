// Stand-in for the maker's security library password-protected private key (com.tibco.security.ShroudedPK): a PKCS#8 EncryptedPrivateKeyInfo.
package com.tibco.security;

import java.io.Serializable;

import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class ShroudedPK implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] mEncoded;

	ShroudedPK(byte[] encryptedPkcs8) {
		mEncoded = encryptedPkcs8;
	}

	public PK getPrivateKey(char[] password) throws AXSecurityException {
		try {
			PKCS8EncryptedPrivateKeyInfo epki = new PKCS8EncryptedPrivateKeyInfo(mEncoded);
			return new PK(new JcaPEMKeyConverter().setProvider(TIBCOSecurity.provider()).getPrivateKey(
					epki.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(TIBCOSecurity.provider()).build(password))));
		}
		catch (Exception e) {
			throw new AXSecurityException("Cannot decrypt the private key: " + e.getMessage(), e);
		}
	}
}
