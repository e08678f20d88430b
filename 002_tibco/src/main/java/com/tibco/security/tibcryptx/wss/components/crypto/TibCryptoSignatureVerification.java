package com.tibco.security.tibcryptx.wss.components.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.ext.WSSecurityException.ErrorCode;

/**
 * Signature verification Crypto backed by a TrustedCerts datastore. The certificates of the
 * datastore are the only trusted ones: a signing certificate is found among them by issuer and
 * serial, subject key identifier, thumbprint or subject, and is trusted only when it is one of
 * them. The subject DN of a certificate stands for its alias. It holds no private key.
 */
public class TibCryptoSignatureVerification extends TibCrypto implements Crypto {

	private static Log log = LogFactory.getLog(TibCryptoSignatureVerification.class);

	TrustedCerts myTrustedCerts = null;

	public TibCryptoSignatureVerification(TrustedCerts datastore) {
		super(null);
		isKeystore = false;
		if (null == datastore) {
			throw new IllegalArgumentException("Null TrustedCerts object received");
		}
		myTrustedCerts = datastore;
	}

	/**
	 * All certificates of the datastore, as X509Certificates.
	 */
	private List<X509Certificate> getTrustedCertificates() throws WSSecurityException {
		Cert[] certs = myTrustedCerts.getCertificateList();
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		try {
			for (int i = 0; certs != null && i < certs.length; i++) {
				list.add(certs[i].getCertificate());
			}
		} catch (AXSecurityException ase) {
			log.error("TibCryptoSignatureVerification unable to read the trusted certificates", ase);
			throw new WSSecurityException(ErrorCode.FAILURE);
		}
		return list;
	}

	private static boolean sameDN(X500Principal dn, String other) {
		if (other == null) {
			return false;
		}
		try {
			return dn.equals(new X500Principal(other));
		} catch (IllegalArgumentException iae) {
			return false;
		}
	}

	private boolean matches(X509Certificate cert, CryptoType cryptoType) throws WSSecurityException {
		if (cryptoType == null || cryptoType.getType() == null) {
			return false;
		}
		switch (cryptoType.getType()) {
		case ISSUER_SERIAL:
			return cert.getSerialNumber().equals(cryptoType.getSerial())
					&& sameDN(cert.getIssuerX500Principal(), cryptoType.getIssuer());
		case SKI_BYTES:
			return cert.getVersion() >= 3 && Arrays.equals(getSKIBytesFromCert(cert), cryptoType.getBytes());
		case THUMBPRINT_SHA1:
			try {
				byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
				return Arrays.equals(sha1, cryptoType.getBytes());
			} catch (Exception e) {
				return false;
			}
		case SUBJECT_DN:
			return sameDN(cert.getSubjectX500Principal(), cryptoType.getSubjectDN());
		case ALIAS:
			return sameDN(cert.getSubjectX500Principal(), cryptoType.getAlias());
		default:
			return false;
		}
	}

	/**
	 * The trusted certificates that match the request, or null when none does.
	 */
	public X509Certificate[] getX509Certificates(CryptoType cryptoType) throws WSSecurityException {
		List<X509Certificate> found = new ArrayList<X509Certificate>();
		for (X509Certificate cert : getTrustedCertificates()) {
			if (matches(cert, cryptoType)) {
				found.add(cert);
			}
		}
		return found.isEmpty() ? null : found.toArray(new X509Certificate[found.size()]);
	}

	/**
	 * The subject of the certificate stands for its alias.
	 */
	public String getX509Identifier(X509Certificate cert) throws WSSecurityException {
		return cert.getSubjectX500Principal().getName();
	}

	/**
	 * The alias of the first trusted certificate issued by the given DN, or null.
	 */
	public String getAliasForX509Cert(String issuer) throws WSSecurityException {
		for (X509Certificate cert : getTrustedCertificates()) {
			if (sameDN(cert.getIssuerX500Principal(), issuer)) {
				return getX509Identifier(cert);
			}
		}
		return null;
	}

	/**
	 * The alias of the trusted certificate with this subject key identifier, or null.
	 */
	public String getAliasForX509Cert(byte[] skiBytes) throws WSSecurityException {
		CryptoType cryptoType = new CryptoType(CryptoType.TYPE.SKI_BYTES);
		cryptoType.setBytes(skiBytes);
		X509Certificate[] certs = getX509Certificates(cryptoType);
		return certs == null ? null : getX509Identifier(certs[0]);
	}

	/**
	 * The alias of the certificate when it is a trusted one, or null.
	 */
	public String getAliasForX509Cert(Certificate cert) throws WSSecurityException {
		if (cert instanceof X509Certificate && getTrustedCertificates().contains(cert)) {
			return getX509Identifier((X509Certificate) cert);
		}
		return null;
	}

	public String getDefaultX509Alias() {
		return null;
	}

	/**
	 * The trusted certificates whose subject is the alias, or null when there is none.
	 */
	public X509Certificate[] getCertificates(String alias) throws WSSecurityException {
		if (alias == null) {
			throw new IllegalArgumentException("alias is null");
		}
		Iterator it = myTrustedCerts.getCertificates(alias);
		if (it == null) {
			return null;
		}
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		try {
			while (it.hasNext()) {
				list.add(((Cert) it.next()).getCertificate());
			}
		} catch (AXSecurityException ase) {
			log.error("TibCryptoSignatureVerification unable to read the certificates of " + alias, ase);
			throw new WSSecurityException(ErrorCode.FAILURE);
		}
		return list.toArray(new X509Certificate[list.size()]);
	}

	public String[] getAliasesForDN(String subjectDN) throws WSSecurityException {
		X509Certificate[] certs = getCertificates(subjectDN);
		if (certs == null) {
			return new String[0];
		}
		String[] aliases = new String[certs.length];
		for (int i = 0; i < certs.length; i++) {
			aliases[i] = getX509Identifier(certs[i]);
		}
		return aliases;
	}

	/**
	 * The path is valid when its signing certificate is a trusted one.
	 */
	public boolean validateCertPath(X509Certificate[] certs) throws WSSecurityException {
		return certs != null && certs.length > 0 && getTrustedCertificates().contains(certs[0]);
	}

	/**
	 * Returns null, since this class holds no private key.
	 */
	public PrivateKey getPrivateKey(X509Certificate certificate, CallbackHandler callbackHandler)
			throws WSSecurityException {
		return null;
	}

	public PrivateKey getPrivateKey(String identifier, String password) throws WSSecurityException {
		return null;
	}

	@Deprecated
	public boolean verifyTrust(X509Certificate[] certs) throws WSSecurityException {
		return validateCertPath(certs);
	}

	public boolean verifyTrust(X509Certificate[] certs, boolean enableRevocation) throws WSSecurityException {
		return validateCertPath(certs);
	}

	/**
	 * Trusted when the signing certificate is one of the datastore's certificates.
	 */
	public void verifyTrust(X509Certificate[] certs, boolean enableRevocation, Collection<Pattern> subjectCertConstraints)
			throws WSSecurityException {
		verifyDirectTrust(certs);
	}

	public void verifyDirectTrust(X509Certificate[] certs) throws WSSecurityException {
		if (!validateCertPath(certs)) {
			throw new WSSecurityException(ErrorCode.FAILED_AUTHENTICATION);
		}
	}

	public void verifyTrust(PublicKey publicKey) throws WSSecurityException {
		for (X509Certificate cert : getTrustedCertificates()) {
			if (cert.getPublicKey().equals(publicKey)) {
				return;
			}
		}
		throw new WSSecurityException(ErrorCode.FAILED_AUTHENTICATION);
	}
}
