// Stand-in for the maker's security library certificate request (com.tibco.security.CSR): a key pair and its PKCS#10 request, built with BouncyCastle.
package com.tibco.security;

import java.io.Serializable;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CSR implements Serializable {

	private static final long serialVersionUID = 1L;

	private ShroudedPK mKey;
	private PublicKey mPublicKey;

	public static CSR getInstance() {
		return new CSR();
	}

	/** Makes a key pair ("RSA" or "DSA") and returns the DER PKCS#10 request for dn; the private key is kept under password. */
	public byte[] generateCSR(char[] password, int keyLen, String keyAlg, DN dn) throws AXSecurityException {
		String alg = keyAlg == null ? "RSA" : keyAlg.toUpperCase();
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
			g.initialize(keyLen);
			KeyPair kp = g.generateKeyPair();
			String sigAlg = "DSA".equals(alg) ? (keyLen <= 1024 ? "SHA1withDSA" : "SHA256withDSA") : "SHA256with" + alg;
			ContentSigner signer = new JcaContentSignerBuilder(sigAlg).build(kp.getPrivate());
			PKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(new X500Name(dn.getName()), kp.getPublic());
			byte[] der = b.build(signer).getEncoded();
			mPublicKey = kp.getPublic();
			mKey = PKFactory.createShroudedPK(new PK(kp.getPrivate()), password, 2);
			return der;
		}
		catch (AXSecurityException e) {
			throw e;
		}
		catch (Exception e) {
			throw new AXSecurityException("Cannot generate the certificate request: " + e.getMessage(), e);
		}
	}

	public ShroudedPK getPrivateKey() {
		return mKey;
	}

	public PublicKey getPublicKey() {
		return mPublicKey;
	}
}
