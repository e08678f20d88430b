/*
 * Crypto for SAML2 signatures that hands its Identity to the TibCrypto parent and answers no
 * lookups itself. Every method apart from the constructor first writes a line to standard output.
 * The certificate, key and alias lookups then return null, validateCertPath returns false, and
 * both verifyTrust overloads throw a WSSecurityException with FAILURE. Callers therefore get no
 * certificates, keys or aliases from this object and must expect nulls rather than exceptions from
 * the lookups.
 */
package com.tibco.security.tibcryptx.wss.components.crypto;

import com.tibco.security.Identity;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.regex.Pattern;

import javax.security.auth.callback.CallbackHandler;

import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.ext.WSSecurityException;

public class TibCryptoSAML2Signature extends TibCrypto implements Crypto {
	
	/**
	 * Stores nothing of its own; the identity goes to TibCrypto, and no method in this class reads
	 * it back.
	 */
	public TibCryptoSAML2Signature(Identity identity) {
		super( identity );
	}

	/**
	 * Returns null for every CryptoType, so a caller sees no certificates rather than an
	 * exception.
	 */
	@Override
	public X509Certificate[] getX509Certificates(CryptoType cryptoType) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getX509Certificates(), in the calss :TibCryptoSAML2Signature.java ");
		return null;
	}

	public String getX509Identifier(X509Certificate cert) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getX509Identifier(), in the calss :TibCryptoSAML2Signature.java ");
		return null;
	}

	/**
	 * Returns null whatever certificate or callback handler is given, and the handler is never
	 * invoked.
	 */
	public PrivateKey getPrivateKey(X509Certificate certificate, CallbackHandler callbackHandler) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getPrivateKey(), in the calss :TibCryptoSAML2Signature.java ");
		return null;
	}

	/**
	 * The identifier and password are ignored and null comes back, so a caller that dereferences
	 * the key gets a NullPointerException.
	 */
	public PrivateKey getPrivateKey(String identifier, String password) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getPrivateKey(), in the calss :TibCryptoSAML2Signature.java ");
		return null;
	}

	/**
	 * Rejects every chain by throwing FAILURE, whatever the revocation flag and subject
	 * constraints, so a trust check routed through this object never passes.
	 */
	public void verifyTrust(X509Certificate[] certs, boolean enableRevocation, Collection<Pattern> subjectCertConstraints) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoSAML2Signature.java ");
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
	}
	
	/**
	 * Throws FAILURE for any public key, null included.
	 */
	public void verifyTrust( PublicKey publicKey ) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoSAML2Signature.java ");
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
	}

	/**
	 * This overload and the two below return null for any issuer, SKI bytes or certificate, so no
	 * alias can be resolved here.
	 */
	@Override
	public String getAliasForX509Cert(String issuer) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getAliasForX509Cert(), in the calss :TibCryptoSAML2Signature.java ");
		return null;
	}

	@Override
	public String getAliasForX509Cert(byte[] skiBytes) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getAliasForX509Cert(), in the calss :TibCryptoSAML2Signature.java ");
		return null;
	}

	@Override
	public String getAliasForX509Cert(Certificate cert) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getAliasForX509Cert(), in the calss :TibCryptoSAML2Signature.java ");
		return null;
	}

	@Override
	public String getDefaultX509Alias() {
		System.out.println("ERROR: We not impl this method: getDefaultX509Alias(), in the calss :TibCryptoSAML2Signature.java ");
		return null;
	}

	/**
	 * Returns null for any alias instead of an empty array.
	 */
	@Override
	public X509Certificate[] getCertificates(String alias) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: X509Certificate(), in the calss :TibCryptoSAML2Signature.java ");
		return null;
	}

	/**
	 * Unlike verifyTrust, a failed path check is reported by returning false, not by throwing.
	 */
	@Override
	public boolean validateCertPath(X509Certificate[] certs) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: validateCertPath(), in the calss :TibCryptoSAML2Signature.java ");
		return false;
	}

	/**
	 * Returns null, not an empty array, for every subject DN.
	 */
	@Override
	public String[] getAliasesForDN(String subjectDN) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getAliasesForDN(), in the calss :TibCryptoSAML2Signature.java ");
		return null;
	}

}
