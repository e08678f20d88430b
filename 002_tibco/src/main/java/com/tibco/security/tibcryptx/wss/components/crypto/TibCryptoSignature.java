/*
 * Supplies WS-Security signing material from an Identity and an optional KeyStore. The constructor
 * insists that the identity yields a signing certificate chain. After that, getPrivateKey and
 * getCertificates choose between the identity's signing key and chain and an alias search, steered
 * by the isKeystore flag inherited from TibCrypto. The sameKey overloads decide whether two
 * signing crypto objects share a key by testing reference, then identity equality, then
 * signing-certificate fingerprint. Alias lookup, path validation and trust checks throw
 * WSSecurityException FAILURE or answer null or false.
 */
package com.tibco.security.tibcryptx.wss.components.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.CredentialException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.ext.WSSecurityException;

public class TibCryptoSignature extends TibCrypto implements Crypto {

	private static Log log = LogFactory.getLog(TibCryptoSignature.class);
	/**
	 * Read only by getPrivateKeyFromKeystore. When it is null, a matching alias falls back to the
	 * identity's signing key.
	 */
	private KeyStore keyStore = null;

	public TibCryptoSignature(Identity identity) {
		this(identity, null);
	}

	public TibCryptoSignature(Identity identity, KeyStore keyStore) {
		super(identity);
		
		this.keyStore = keyStore;
		// The check comes after super(identity) because Java requires the super call to come
		// first.
		if ( null == identity ) {
			throw new IllegalArgumentException("Null Identity object received");
		}
		
		// Construction succeeds only if getSigningCertChain returns a non-null array without
		// throwing; an empty array passes. A null chain and an AXSecurityException both end in the
		// SecurityException below.
		boolean okFlag = false;
		try {
			Cert[] certChain =  myIdentity.getSigningCertChain();
			if ( null != certChain ) {
				okFlag = true;
			}
		} catch (AXSecurityException ase ) {
			log.error("TibCryptoDecryption unable to getSignatre CertChain ", ase  );
			okFlag = false;
		}
		
		if ( !okFlag ) {
			throw new SecurityException("Missing the Signature Certificate");
		}
	}

	/**
	 * Alias and password are ignored: the result is always the identity's signing key.
	 */
	private PrivateKey getPrivateKeyFromIdentity(String alias, String password) throws Exception {

		PK pk = myIdentity.getSigningKey();
		return pk.getPrivateKey();
	}

	/**
	 * Matches the identity's aliases case-insensitively, then queries the keystore with the
	 * caller's spelling. For example, "Signer" matches identity alias "signer" and calls
	 * keyStore.getKey("Signer", ...). A null alias throws NullPointerException on the first
	 * element, and null is returned when nothing matches.
	 */
	private PrivateKey getPrivateKeyFromKeystore(String alias, String password) throws Exception {
		Enumeration e = myIdentity.getAliases();
		while (e.hasMoreElements()) {
			String ksAlias = (String) e.nextElement();
			if (alias.equalsIgnoreCase(ksAlias)) {
				if (keyStore != null)
					return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
				PK pk = myIdentity.getSigningKey();
				return pk.getPrivateKey();
			}
		}
		return null;
	}

	/**
	 * This overload and the three below throw FAILURE for any input, so an alias is never resolved
	 * from issuer, serial, SKI or certificate.
	 */
	@Override
	public String getAliasForX509Cert(String issuer) throws WSSecurityException {
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
	}

	public String getAliasForX509Cert(String issuer, BigInteger serialNumber) throws WSSecurityException {
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
	}

	@Override
	public String getAliasForX509Cert(byte[] skiBytes) throws WSSecurityException {
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
	}

	@Override
	public String getAliasForX509Cert(Certificate cert) throws WSSecurityException {
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
	}

	@Override
	public String getDefaultX509Alias() {
		return null;
	}

	/**
	 * isKeystore, set in TibCrypto, chooses between an alias-based lookup and the fixed signing
	 * chain.
	 */
	@Override
	public X509Certificate[] getCertificates(String alias) throws WSSecurityException {
		if (isKeystore)
			return getCertificatesFromKeystore(alias);
		return getCertificatesFromIdentity(alias);
	}

	/**
	 * Tries the alias's chain first, then its single certificate, and returns null when neither
	 * exists. For example, an alias with an empty chain but one certificate yields a one-element
	 * array. Each entry is cast to X509Certificate, so a non-X.509 entry throws
	 * ClassCastException.
	 */
	private X509Certificate[] getCertificatesFromKeystore(String alias) throws WSSecurityException {
		if (alias == null) {
			throw new IllegalArgumentException("alias is null");
		}
		Certificate[] certs = null;	
		try {
			certs = myIdentity.getCertChain(alias);
			if (certs == null || certs.length == 0) {
				Certificate cert = myIdentity.getCertificate(alias);
				if (cert == null)
					return null;
				certs = new Certificate[] { cert };
			}
		} catch (AXSecurityException ase ) {
			try {
				certs = getSigingCertificates();
			} catch ( AXSecurityException ase1 ) {
				ase.printStackTrace();
				ase1.printStackTrace();
				throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
			}
		} 
		X509Certificate[] x509certs = new X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++) {
			x509certs[i] = (X509Certificate) certs[i];
		}
		return x509certs;
	}


	/**
	 * The alias is not used; every call returns the converted signing chain.
	 */
	private X509Certificate[] getCertificatesFromIdentity(String alias) throws WSSecurityException {
		try	{
			com.tibco.security.Cert[] certs =  myIdentity.getSigningCertChain();
			return CertUtils.convertCertificateList(certs);
		} catch ( AXSecurityException ase ) {
			ase.printStackTrace();
			throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
		}
	}


	/**
	 * Shared fallback for the keystore path above.
	 */
	private Certificate[] getSigingCertificates() throws AXSecurityException {
		com.tibco.security.Cert[] certs =  myIdentity.getSigningCertChain();
		return CertUtils.convertCertificateList(certs);
	}


	/**
	 * A null stream gets IllegalArgumentException; any other stream gets
	 * UnsupportedOperationException without being read.
	 */
	@Override
	public void load(InputStream input) throws CredentialException {
		if (input == null) {
			throw new IllegalArgumentException("input stream cannot be null");
		}
		throw new UnsupportedOperationException();
	}

	public KeyStore getKeyStore() {
		return null;
	}

	@Override
	public boolean validateCertPath(X509Certificate[] certs) throws WSSecurityException {
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
	}

	@Override
	public String[] getAliasesForDN(String subjectDN) throws WSSecurityException {
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
	}

	/**
	 * Returns true for the same object or equal identities. Otherwise it compares
	 * signing-certificate fingerprints byte by byte over the other object's fingerprint length.
	 * For example, {1,2,3} against {1,2,4} returns false at index 2. Null or a
	 * non-TibCryptoSignature argument gives false.
	 */
	public boolean sameKey( Crypto cryptoObject ) throws  AXSecurityException {
		if ( null != cryptoObject && cryptoObject instanceof TibCryptoSignature ) {
			TibCryptoSignature signCrypto = (TibCryptoSignature)cryptoObject;
			if ( (this ).equals( signCrypto ) ) {
				return true;
			}
			if ( myIdentity.equals( signCrypto.myIdentity ) ) {
				return true;
			} else {
				// Different identities: compare signing certificate fingerprints
				Cert cert1 = myIdentity.getSigningCertificate();
				Cert cert2 = signCrypto.myIdentity.getSigningCertificate();
				
				byte[] incomingFP = cert2.getFingerprint();
				byte[] trustedFP = cert1.getFingerprint();
				
				for ( int j=0; j<incomingFP.length; j++ ) {
					if ( incomingFP[j] != trustedFP[j] ) {
						return false;
					}
				}
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * The test is asymmetric: only the first argument must be a TibCryptoSignature. A second
	 * argument of another type or null reaches the instance method and yields false.
	 */
	public static boolean sameKey( Crypto cryptoObject1, Crypto cryptoObject2 ) throws  AXSecurityException {
		if ( null != cryptoObject1 && cryptoObject1 instanceof TibCryptoSignature ) {
			if ( cryptoObject1 == cryptoObject2 ) {
				return true;
			} else {
				TibCryptoSignature signCrypto = (TibCryptoSignature) cryptoObject1;
				return signCrypto.sameKey( cryptoObject2 );
			}
		} else {
			return false;
		}
	}

	/**
	 * A null first argument gives false even when the second is also null, because that check runs
	 * before the reference test.
	 */
	public static boolean sameKey( TibCryptoSignature cryptoObject1, TibCryptoSignature cryptoObject2 ) throws  AXSecurityException {
		if ( null == cryptoObject1  ) {
			return false;
		}  else if ( cryptoObject1 == cryptoObject2 ) {
			return true;
		} else  {
			return cryptoObject1.sameKey(cryptoObject2);
		}
	}

	/**
	 * This getter and the setters and converters below only print a message: getters and
	 * converters return null, and setters store nothing.
	 */
	public String getCryptoProvider() {
		System.out.println("ERROR: We not impl this method: getCryptoProvider(), in the calss :TibCryptoSignature.java ");
		return null;
	}

	public void setCryptoProvider(String provider) {
		System.out.println("ERROR: We not impl this method: setCryptoProvider(), in the calss :TibCryptoSignature.java ");
	}

	public String getDefaultX509Identifier() throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getDefaultX509Identifier(), in the calss :TibCryptoSignature.java ");
		return null;
	}

	public void setDefaultX509Identifier(String identifier) {
		System.out.println("ERROR: We not impl this method: setDefaultX509Identifier(), in the calss :TibCryptoSignature.java ");		
	}

	public void setCertificateFactory(String provider, CertificateFactory certFactory) {
		System.out.println("ERROR: We not impl this method: setCertificateFactory(), in the calss :TibCryptoSignature.java ");
	}

	public byte[] getBytesFromCertificates(X509Certificate[] certs) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getBytesFromCertificates(), in the calss :TibCryptoSignature.java ");
		return null;
	}

	public X509Certificate[] getCertificatesFromBytes(byte[] data) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getCertificatesFromBytes(), in the calss :TibCryptoSignature.java ");
		return null;
	}


	/**
	 * CryptoType is ignored. Null is returned when there is no identity, the chain is null, or
	 * AXSecurityException is raised; an empty chain gives an empty array.
	 */
	@Override
	public X509Certificate[] getX509Certificates(CryptoType cryptoType) throws WSSecurityException {

		com.tibco.security.Cert[] certChain = null;
		X509Certificate[] cert = null;
		try {
			if(myIdentity != null)
				certChain = myIdentity.getSigningCertChain();
			if ( certChain != null ) {
				cert = new X509Certificate[ certChain.length ];
				for ( int i=0; i<certChain.length; i++ ) {
					cert[i] = certChain[i].getCertificate();
				}
			}
		} catch (AXSecurityException e) {
			e.printStackTrace();
			return null;
		}
		return cert;
	}


	public String getX509Identifier(X509Certificate cert) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getX509Identifier(), in the calss :TibCryptoSignature.java ");
		return null;
	}

	public PrivateKey getPrivateKey(  X509Certificate certificate, CallbackHandler callbackHandler) throws WSSecurityException{

		System.out.println("ERROR: We not impl this method: getPrivateKey(), in the calss :TibCryptoSignature.java ");
		return null;
	}

	/**
	 * Both boolean verifyTrust overloads return false for every chain without throwing.
	 */
	@Deprecated
	public boolean verifyTrust(X509Certificate[] certs) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoSignature.java ");
		return false;
	}

	public boolean verifyTrust(X509Certificate[] certs, boolean enableRevocation) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoSignature.java ");
		return false;
	}

	public void verifyTrust( PublicKey publicKey ) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoSignature.java ");
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
	}

	/**
	 * With a null identifier or no keystore, the signing key comes first. If that throws, the
	 * keystore lookup is still tried. Every failure yields a WSSecurityException, never null.
	 */
	public PrivateKey getPrivateKey(String identifier, String password) throws WSSecurityException {
		// Example: identifier "sig" with isKeystore true skips the signing-key path and goes
		// straight to the alias search.
		if (identifier == null || !this.isKeystore) {
			try {
				return getPrivateKeyFromIdentity(identifier, password);
			} catch (Exception e) {
				e.printStackTrace();
				
			}
		}
		try {
			PrivateKey key = getPrivateKeyFromKeystore(identifier, password);
			// A null from the alias search is treated like an error and falls through to FAILURE.
			if (key != null)
				return key;
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
	}

	/**
	 * This overload and verifyDirectTrust below throw FAILURE for every chain.
	 */
	public void verifyTrust(X509Certificate[] certs, boolean enableRevocation, Collection<Pattern> subjectCertConstraints) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoSignature.java ");
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
	}

	public void verifyDirectTrust(X509Certificate[] certs) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: verifyDirectTrust(), in the calss :TibCryptoSignature.java ");
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);
	}

}
