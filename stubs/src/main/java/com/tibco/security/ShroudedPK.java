// Stand-in for the maker's security library password-protected private key (com.tibco.security.ShroudedPK): a PKCS#8 EncryptedPrivateKeyInfo.
package com.tibco.security;

import java.io.Serializable;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class ShroudedPK implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] mEncoded;
	private final String mKeyAlg;

	ShroudedPK(byte[] encryptedPkcs8, String keyAlg) {
		mEncoded = encryptedPkcs8;
		mKeyAlg = keyAlg;
	}

	public PK getPrivateKey(char[] password) throws AXSecurityException {
		try {
			EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(mEncoded);
			SecretKeyFactory skf = SecretKeyFactory.getInstance(epki.getAlgName(), TIBCOSecurity.provider());
			SecretKey sk = skf.generateSecret(new PBEKeySpec(password));
			Cipher c = Cipher.getInstance(epki.getAlgName(), TIBCOSecurity.provider());
			c.init(Cipher.DECRYPT_MODE, sk, epki.getAlgParameters());
			PKCS8EncodedKeySpec spec = epki.getKeySpec(c);
			PrivateKey k = KeyFactory.getInstance(mKeyAlg).generatePrivate(spec);
			return new PK(k);
		}
		catch (Exception e) {
			throw new AXSecurityException("Cannot decrypt the private key: " + e.getMessage(), e);
		}
	}
}
