// Stand-in for the maker's security library private key factory (com.tibco.security.PKFactory).
package com.tibco.security;

import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;

public class PKFactory {

	/** Encrypts the key as a PKCS#8 EncryptedPrivateKeyInfo (PBES2): scheme 1 is triple DES, every other code AES-256. */
	public static ShroudedPK createShroudedPK(PK pk, char[] password, int scheme) throws AXSecurityException {
		String alg = scheme == 1 ? JceOpenSSLPKCS8EncryptorBuilder.DES3_CBC : JceOpenSSLPKCS8EncryptorBuilder.AES_256_CBC;
		try {
			JceOpenSSLPKCS8EncryptorBuilder eb = new JceOpenSSLPKCS8EncryptorBuilder(new ASN1ObjectIdentifier(alg));
			eb.setProvider(TIBCOSecurity.provider());
			eb.setRandom(new SecureRandom());
			eb.setIterationCount(2048);
			eb.setPasssword(password);
			byte[] enc = new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(pk.getPrivateKey().getEncoded()))
					.build(eb.build()).getEncoded();
			return new ShroudedPK(enc);
		}
		catch (Exception e) {
			throw new AXSecurityException("Cannot protect the private key: " + e.getMessage(), e);
		}
	}
}
