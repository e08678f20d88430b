/*
 * Answers WSS4J certificate lookups and trust checks from the array given at construction.
 * getX509Certificates filters that list through matches, which makes one comparison per lookup
 * type. The trust methods accept a certificate or public key only when it equals an entry of that
 * same list; nothing changes after construction.
 */
package com.tibco.ax.ebms3.security;

import com.tibco.security.AXSecurityException;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.security.auth.callback.CallbackHandler;

import org.apache.wss4j.common.crypto.CryptoBase;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.ext.WSSecurityException;

/**
 * Signature verification crypto of an inbound ebMS3 message: the certificates configured for the
 * trading partner are the only trusted ones. A signing certificate is found among them by issuer
 * and serial, subject key identifier, thumbprint or subject, and is trusted only when it is one of
 * them. It holds no private key.
 */
public class TibCryptoSignatureVerificationWithTrustedCerts extends CryptoBase {

	private final List<X509Certificate> mTrustedCerts;

	public TibCryptoSignatureVerificationWithTrustedCerts(X509Certificate[] trustedCerts) throws AXSecurityException {
		// A null array or any null entry is refused. An empty array is accepted, and after that
		// every lookup finds nothing and every trust check fails.
		if (trustedCerts == null || Arrays.asList(trustedCerts).contains(null)) {
			throw new AXSecurityException("No certificate to verify signatures with");
		}
		mTrustedCerts = Arrays.asList(trustedCerts);
	}

	public X509Certificate[] getX509Certificates(CryptoType cryptoType) throws WSSecurityException {
		List<X509Certificate> found = new ArrayList<X509Certificate>();
		for (X509Certificate cert : mTrustedCerts) {
			if (matches(cert, cryptoType)) {
				found.add(cert);
			}
		}
		// Matches keep the order of the configured array, and a certificate listed twice comes
		// back twice. When nothing matches, the result is null rather than an empty array.
		return found.isEmpty() ? null : found.toArray(new X509Certificate[found.size()]);
	}

	private boolean matches(X509Certificate cert, CryptoType cryptoType) throws WSSecurityException {
		// A missing lookup or lookup type matches nothing.
		if (cryptoType == null || cryptoType.getType() == null) {
			return false;
		}
		switch (cryptoType.getType()) {
		case ISSUER_SERIAL:
			// The serial is compared as a BigInteger, so a lookup without a serial never matches.
			return cert.getSerialNumber().equals(cryptoType.getSerial())
					&& sameDN(cert.getIssuerX500Principal().getName(), cryptoType.getIssuer());
		case SKI_BYTES:
			return Arrays.equals(getSKIBytesFromCert(cert), cryptoType.getBytes());
		case THUMBPRINT_SHA1:
			try {
				// The digest covers the DER encoding of the whole certificate. Any digest or
				// encoding failure counts as no match rather than an error.
				byte[] sha1 = java.security.MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
				return Arrays.equals(sha1, cryptoType.getBytes());
			} catch (Exception e) {
				return false;
			}
		case SUBJECT_DN:
			return sameDN(cert.getSubjectX500Principal().getName(), cryptoType.getSubjectDN());
		case ALIAS:
			// The alias is compared as an exact string with the subject name in RFC 2253 form, not
			// through the canonical comparison of sameDN.
			return cryptoType.getAlias() != null && cryptoType.getAlias().equals(getX509Identifier(cert));
		default:
			return false;
		}
	}

	private static boolean sameDN(String dn, String other) {
		if (other == null) {
			return false;
		}
		// X500Principal equality compares canonical forms, so "CN=Test,O=Example" matches
		// "cn=test, o=example". A string that is not a valid DN throws IllegalArgumentException.
		return new javax.security.auth.x500.X500Principal(dn).equals(new javax.security.auth.x500.X500Principal(other));
	}

	/**
	 * The subject of the certificate stands for its alias.
	 */
	public String getX509Identifier(X509Certificate cert) throws WSSecurityException {
		return cert.getSubjectX500Principal().getName();
	}

	public PrivateKey getPrivateKey(X509Certificate certificate, CallbackHandler callbackHandler)
			throws WSSecurityException {
		// Returns null here and in the overload below, so this crypto can only verify and never
		// sign.
		return null;
	}

	public PrivateKey getPrivateKey(String identifier, String password) throws WSSecurityException {
		return null;
	}

	/**
	 * Trusted when the signing certificate is one of the partner's certificates.
	 */
	public void verifyTrust(X509Certificate[] certs, boolean enableRevocation, Collection<Pattern> subjectCertConstraints)
			throws WSSecurityException {
		verifyDirectTrust(certs);
	}

	public void verifyDirectTrust(X509Certificate[] certs) throws WSSecurityException {
		// Only the first, signing certificate is checked, using X509Certificate equality, which
		// compares encoded forms. No path to a CA is built.
		if (certs == null || certs.length == 0 || !mTrustedCerts.contains(certs[0])) {
			throw new WSSecurityException(WSSecurityException.ErrorCode.FAILED_AUTHENTICATION);
		}
	}

	public void verifyTrust(PublicKey publicKey) throws WSSecurityException {
		for (X509Certificate cert : mTrustedCerts) {
			// A null key equals no entry, so it ends in FAILED_AUTHENTICATION like any unknown
			// key.
			if (cert.getPublicKey().equals(publicKey)) {
				return;
			}
		}
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILED_AUTHENTICATION);
	}
}
