/*
 * Gives WSS4J a Crypto object with no identity behind it: the constructor hands null to TibCrypto
 * and sets isKeystore to false. Every alias and certificate lookup throws WSSecurityException
 * FAILURE, and load refuses any stream. The only value callers can get is the fixed default alias
 * "EncryptionKey". The remaining Crypto methods print a notice to standard output, then return
 * null or false, do nothing, or throw FAILURE.
 */
package com.tibco.security.tibcryptx.wss.components.crypto;

import com.tibco.security.TrustedCerts;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.regex.Pattern;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.CredentialException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.ext.WSSecurityException.ErrorCode;

/**
 *
 * An implementation of org.apache.wss4j.common.crypto.Crypto.
 *
 * This TibCryptoEncryption Implementation is built without an Identity and
 * does not support the alias and certificate lookups.
 *
 */
public class TibCryptoEncryption extends TibCrypto implements Crypto {
    private static Log log =
        LogFactory.getLog(TibCryptoEncryption.class); 

    TrustedCerts myTrustedCerts = null;

    /**
     * ctor
     * 
     */
    public TibCryptoEncryption() {
        // super(null) must come first; isKeystore is then forced to false.
        super ( null );
        isKeystore = false;
    }

    /**
     * All four alias lookups fail with FAILURE for any input, including null.
     */
    public String getAliasForX509Cert(String issuer) throws WSSecurityException {
        throw new WSSecurityException(ErrorCode.FAILURE);
    }

    public String getAliasForX509Cert(
            String issuer, BigInteger serialNumber
    ) throws WSSecurityException {
        throw new WSSecurityException(ErrorCode.FAILURE);
    }

    public String getAliasForX509Cert(byte[] skiBytes) throws WSSecurityException {
        throw new WSSecurityException(ErrorCode.FAILURE);
    }

    public String getAliasForX509Cert(Certificate cert) throws WSSecurityException {
        throw new WSSecurityException(ErrorCode.FAILURE);
    }

    /**
     * Fixed name, equal to TibCryptoDecryption's default keyAlias, so both report the same default
     * alias unless that one was renamed.
     */
    public String getDefaultX509Alias() {
        return "EncryptionKey";
    }

    /**
     * No certificates are held, so any alias fails.
     */
    public X509Certificate[] getCertificates(String alias) throws WSSecurityException {
        throw new WSSecurityException(ErrorCode.FAILURE);
    }

    /**
     * @param input
     * @throws CredentialException
     */
    public void load(InputStream input) throws CredentialException {
        // A null stream is reported as IllegalArgumentException before the general refusal.
        if (input == null) {
            throw new IllegalArgumentException("input stream cannot be null");
        }
        throw new UnsupportedOperationException("not supported for Encryption");
    }

    public KeyStore getKeyStore() {
        return null;
    }

    /**
     * Path validation is never offered; it always fails with FAILURE, as does getAliasesForDN.
     */
    public boolean validateCertPath(X509Certificate[] certs) throws WSSecurityException {

        throw new WSSecurityException(ErrorCode.FAILURE);
    }
    
    public String[] getAliasesForDN(String subjectDN) throws WSSecurityException {
        throw new WSSecurityException(ErrorCode.FAILURE);
    }

	/**
	 * This method and the other provider, identifier and factory methods below print a notice and
	 * return null or nothing. Nothing is configured or stored.
	 */
	public String getCryptoProvider() {
		System.out.println("ERROR: We not impl this method: getCryptoProvider(), in the calss :TibCryptoEncryption.java "); 
		return null;
	}

	public void setCryptoProvider(String provider) {
		System.out.println("ERROR: We not impl this method: setCryptoProvider(), in the calss :TibCryptoEncryption.java "); 
	}

	public String getDefaultX509Identifier() throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getDefaultX509Identifier(), in the calss :TibCryptoEncryption.java "); 
		return null;
	}

	public void setDefaultX509Identifier(String identifier) {
		System.out.println("ERROR: We not impl this method: setDefaultX509Identifier(), in the calss :TibCryptoEncryption.java "); 
	}

    public void setCertificateFactory(
        String provider,
        CertificateFactory certFactory
    ) {
		System.out.println("ERROR: We not impl this method: setCertificateFactory(), in the calss :TibCryptoEncryption.java "); 
    }

	/**
	 * The byte conversions in both directions print a notice and return null for any input.
	 */
	public byte[] getBytesFromCertificates(X509Certificate[] certs)
			throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getBytesFromCertificates(), in the calss :TibCryptoEncryption.java "); 
		return null;
	}

	public X509Certificate[] getCertificatesFromBytes(byte[] data)
			throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getCertificatesFromBytes(), in the calss :TibCryptoEncryption.java "); 
		return null;
	}

	/**
	 * Unlike TibCryptoDecryption, no signing chain is available here, so null is returned for any
	 * cryptoType.
	 */
	public X509Certificate[] getX509Certificates(CryptoType cryptoType)
			throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getX509Certificates(), in the calss :TibCryptoEncryption.java "); 
		return null;
	}

	public String getX509Identifier(X509Certificate cert)
			throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getX509Identifier(), in the calss :TibCryptoEncryption.java "); 
		return null;
	}

	/**
	 * No private key is held; both getPrivateKey overloads print a notice and return null.
	 */
	public PrivateKey getPrivateKey(X509Certificate certificate,
			CallbackHandler callbackHandler) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getPrivateKey(), in the calss :TibCryptoEncryption.java "); 
		return null;
	}

	/**
	 * The trust checks that return boolean answer false, and the void ones throw FAILURE, so
	 * nothing is ever accepted as trusted.
	 */
	@Deprecated
	public boolean verifyTrust(X509Certificate[] certs)
			throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoEncryption.java "); 
		return false;
	}

	public boolean verifyTrust(X509Certificate[] certs, boolean enableRevocation)
			throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoEncryption.java "); 
		return false;
	}

	public void verifyTrust(PublicKey publicKey) throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoEncryption.java "); 
		throw new WSSecurityException(ErrorCode.FAILURE);
	}

	public PrivateKey getPrivateKey(String identifier, String password)
			throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getPrivateKey(), in the calss :TibCryptoEncryption.java "); 
		return null;
	}

    public void verifyTrust(
        X509Certificate[] certs, boolean enableRevocation, Collection<Pattern> subjectCertConstraints
    ) throws WSSecurityException {
        System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoEncryption.java "); 
        throw new WSSecurityException(ErrorCode.FAILURE);
    }

    /**
     * Direct trust fails with FAILURE for any chain, including null.
     */
    public void verifyDirectTrust(
        X509Certificate[] certs
    ) throws WSSecurityException {
        System.out.println("ERROR: We not impl this method: verifyDirectTrust(), in the calss :TibCryptoEncryption.java "); 
        throw new WSSecurityException(ErrorCode.FAILURE);
    }
}
