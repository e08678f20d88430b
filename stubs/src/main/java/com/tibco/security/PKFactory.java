// Stand-in for the maker's security library private key factory (com.tibco.security.PKFactory).
package com.tibco.security;

import java.security.AlgorithmParameters;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PKFactory {

	/** PBE scheme 1 is 3DES, every other code AES-256 (both PKCS#12 key derivation, SHA). */
	public static ShroudedPK createShroudedPK(PK pk, char[] password, int scheme) throws AXSecurityException {
		String alg = scheme == 1 ? "PBEWITHSHAAND3-KEYTRIPLEDES-CBC" : "PBEWITHSHA256AND256BITAES-CBC-BC";
		try {
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			PBEParameterSpec ps = new PBEParameterSpec(salt, 2048);
			Cipher c = Cipher.getInstance(alg, TIBCOSecurity.provider());
			c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(alg, TIBCOSecurity.provider()).generateSecret(new PBEKeySpec(password)), ps);
			byte[] enc = c.doFinal(pk.getPrivateKey().getEncoded());
			AlgorithmParameters ap = AlgorithmParameters.getInstance(alg, TIBCOSecurity.provider());
			ap.init(ps);
			return new ShroudedPK(new EncryptedPrivateKeyInfo(ap, enc).getEncoded(), pk.getPrivateKey().getAlgorithm());
		}
		catch (Exception e) {
			throw new AXSecurityException("Cannot protect the private key: " + e.getMessage(), e);
		}
	}
}
