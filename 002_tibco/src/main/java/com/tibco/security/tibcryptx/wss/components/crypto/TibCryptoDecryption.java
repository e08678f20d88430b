/*
 * Supplies WSS4J with the private key and certificates needed to decrypt, taking them from an
 * Identity's encryption certificate chain and encryption key, optionally backed by a KeyStore. The
 * constructors require the identity to yield an encryption chain, and they set keyAlias, which
 * defaults to "EncryptionKey" and is the name the identity-based alias lookups return. Each public
 * alias and certificate lookup branches on the inherited isKeystore flag. The keystore path walks
 * the identity's aliases looking for a match, while the identity path checks only the encryption
 * chain. Lookups throw WSSecurityException FAILURE when the identity cannot be read and
 * FAILED_CHECK when nothing matches. SKI values of the encryption chain are computed on first use
 * and kept in skiCache, and many of the remaining Crypto methods only print a message and return
 * null or false, or throw.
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
import java.util.Vector;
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
 * This TibCryptoDecryption Implementation expects to be passed a com.tibco.security.Identity object 
 * to define where it is going to obtain the decryption certificate and decryption key from.
 *
 */
public class TibCryptoDecryption extends TibCrypto implements Crypto {
    
    private static Log log =
        LogFactory.getLog(TibCryptoDecryption.class); 
    
    /**
     * Alias reported for the identity's encryption key. It is set to "EncryptionKey" by the
     * Identity constructor and can be replaced through the keyEntryName constructor or
     * setKeyEntryName; getCertificates compares against it and the identity-based lookups return
     * it.
     */
    private String keyAlias = null;
    /**
     * Optional. When non-null, getPrivateKeyFromKeystore reads the key from it with the given
     * password instead of using the identity's encryption key; only the Identity/KeyStore
     * constructor sets it.
     */
    private KeyStore keyStore;

    public TibCryptoDecryption(Identity id, KeyStore keyStore) {
        // Runs the Identity-only constructor first, so the encryption-chain check and the default
        // alias still apply.
        this( id );    
        this.keyStore = keyStore;
    }
    
    /**
     * Creates a TibCryptoDecryption object from the passed in configured Identity parameter
     * 
     * @param id
     */
    public TibCryptoDecryption(Identity id) {
        // Java requires the super call first, so the null check below only runs after the parent
        // constructor has been handed id.
        super ( id );
        if ( null == id ) {
            throw new IllegalArgumentException ("Null Identity object received");
        }
        //
        // We default to the EncryptionKey
        //
        boolean okFlag = false;
        try {
            // Only a non-null result is required here; an empty array still passes. An
            // AXSecurityException is logged and treated the same as a missing chain.
            Cert[] certChain = myIdentity.getEncryptionCertChain();
            
            if (null != certChain) {
                okFlag = true;
            }
        } catch (AXSecurityException ase){
            log.error("TibCryptoDecryption unable to get EncryptionCertChain ",ase);
            okFlag = false;
        }
        
        if ( ! okFlag ) {
            // SecurityException is unchecked, so constructing with an identity that has no
            // encryption chain fails at runtime without any declared exception.
            throw new SecurityException ("Missing the Encryption Certificate");
        }
        this.keyAlias = "EncryptionKey";
    }
    
    /**
     * Creates a TibCryptoDecryption object from the passed in configured Identity parameter
     * and uses the given key entry name as its alias
     * 
     * @param id
     * @param keyEntryName
     */
    public TibCryptoDecryption(Identity id, String keyEntryName) {
        // Delegates for the chain check, then replaces the default "EncryptionKey" with
        // keyEntryName. A null keyEntryName is stored as given, and getCertificatesFromIdentity
        // then treats a null alias as matching.
        this (id);
        this.keyAlias = keyEntryName;
    }

    public void setKeyEntryName (String keyEntryName) {
        this.keyAlias = keyEntryName;
    }
    /**
     *  returns PrivateKey based on Identity object
     * @param alias
     * @param password
     * @return
     * @throws Exception
     */
    private PrivateKey getPrivateKeyFromIdentity(String alias , String password) throws Exception {        
        // alias and password are ignored: the result is always the identity's encryption private
        // key, whatever is asked for.
        PK pk = myIdentity.getEncryptionKey();  
        return pk.getPrivateKey();
    }
    
    /**
     *  returns PrivateKey based on Keystore
     * @param alias
     * @param password
     * @return
     * @throws Exception
     */
    private java.security.PrivateKey getPrivateKeyFromKeystore(String alias , String password) throws Exception {
        /*
         * check the alias is one of the identity's aliases
         */
        Enumeration e = myIdentity.getAliases();
        // Linear scan of the identity's aliases. Only an alias the identity lists can unlock a
        // key, and the first equal entry decides. The password is used only when a KeyStore was
        // supplied.
        while (e.hasMoreElements()) {
            String ksAlias = (String) e.nextElement();
            if(alias.equals(ksAlias)){
                if(keyStore != null){
                    return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                }else{
                    PK pk = myIdentity.getEncryptionKey();
                    return pk.getPrivateKey();
                }
            }
        }
        // An alias the identity does not list yields null rather than an exception.
        return null;
    }

    /**
     * Returns the alias using the X509 certificates issuer
     * 
     * @param issuer
     */
    public String getAliasForX509Cert(String issuer) throws WSSecurityException {
        // isKeystore is inherited. It selects between an alias-by-alias search and a check of the
        // single encryption chain. The serial number takes no part in this overload.
        if (isKeystore) {
            return getAliasForX509CertFromKeystore(issuer, null, false);
        } else {
            return getAliasForX509CertFromIdentity(issuer, null, false);
        }
    }

    /**
     * Returns the alias using the X509 certificates issuer and serialnumber
     * 
     * @param issuer
     * @param serialNumber
     */
    public String getAliasForX509Cert(
            String issuer, BigInteger serialNumber
    ) throws WSSecurityException {
        // On the keystore path both issuer and serial must match. On the identity path only the
        // serial decides.
        if (isKeystore) {
            return getAliasForX509CertFromKeystore(issuer, serialNumber, true);
        } else {
            return getAliasForX509CertFromIdentity(issuer, serialNumber, true);
        }
    }

    /**
     * Returns the alias using the X509 certificates issuer and optionally serialnumber, 
     * if it exists among the aliases of the Identity

     * @param issuer
     * @param serialNumber
     * @param useSerialNumber
     * @return
     * @throws WSSecurityException
     */
    private String getAliasForX509CertFromKeystore(
            String issuer, BigInteger serialNumber, boolean useSerialNumber
    ) throws WSSecurityException {
        // Issuer names are compared as the lists that splitAndTrim produces. Vector.equals needs
        // the same elements in the same order, so the RDN order must agree.
        Vector issuerRDN = splitAndTrim(issuer);
        X509Certificate x509cert = null;
        Vector certRDN = null;
        Certificate cert = null;
        try {
            Enumeration e = myIdentity.getAliases();
            while (e.hasMoreElements()){
                String alias = (String) e.nextElement();
                Certificate[] certs = myIdentity.getCertChain(alias);
                // Either a null chain or an empty chain falls back to the alias's own certificate.
                if ((certs == null) || certs.length == 0) {
                    //
                    // no chain, fall back to the single certificate
                    //
                    cert = myIdentity.getCertificate(alias);
                    if (cert == null) {
                        // An alias with neither a chain nor a certificate ends the whole search
                        // with null instead of moving on to the next alias.
                        return null;
                    }
                } else {
                    //
                    // use the first certificate of the chain
                    //
                    cert = certs[0];
                }

                if (cert instanceof X509Certificate) {
                    x509cert = (X509Certificate) cert;
                } else {
                    continue;
                }

                // With useSerialNumber set, the serial must be numerically equal by compareTo; for
                // example 0x1F and 31 match. Only then is the issuer compared.
                if ((!useSerialNumber)
                    || (useSerialNumber 
                        && (x509cert.getSerialNumber().compareTo(serialNumber) == 0 ))) {
                    certRDN = splitAndTrim(x509cert.getIssuerDN().getName());
                    if (certRDN.equals(issuerRDN)) {
                        return alias;
                    }
                }
            }
        } catch (AXSecurityException ase ) {
            ase.printStackTrace();
            throw new WSSecurityException(ErrorCode.FAILURE);
        }
        // Reached when no alias matched, giving FAILED_CHECK, which is distinct from the FAILURE
        // used when the identity cannot be read.
        throw new WSSecurityException(ErrorCode.FAILED_CHECK);
    }

    /**
     * Returns the key alias if the encryption certificate of the Identity object matches
     * the serialnumber (when requested)
     * 
     * @param issuer
     * @param serialNumber
     * @param useSerialNumber
     * @return
     * @throws WSSecurityException
     */
    private String getAliasForX509CertFromIdentity(
            String issuer, BigInteger serialNumber, boolean useSerialNumber
    ) throws WSSecurityException {
        splitAndTrim(issuer);
        Vector certRDN = null;
        X509Certificate x509cert = null;
        Cert[] certs = null;
        try {
            certs = myIdentity.getEncryptionCertChain();
            // Only the first certificate (index 0) of the encryption chain is examined.
            x509cert = certs[0].getCertificate();

            // The issuer does not influence the result on this path. Only the serial number of
            // that first certificate is checked, and a match always returns keyAlias.
            if ((!useSerialNumber)
                || (useSerialNumber 
                    && (x509cert.getSerialNumber().compareTo(serialNumber) == 0 ))) {
                certRDN = splitAndTrim(x509cert.getIssuerDN().getName());
                return keyAlias;
            }
        } catch (AXSecurityException ase ) {
            ase.printStackTrace();
            throw new WSSecurityException(ErrorCode.FAILURE);
        }
        // Reached only when a serial was requested and it differs from the encryption
        // certificate's serial.
        throw new WSSecurityException(ErrorCode.FAILED_CHECK);
    }

    /**
     * Returns the alias using the certificate skiBytes
     * @param skiBytes
     * @return
     * @throws WSSecurityException
     */
    public String getAliasForX509Cert(byte[] skiBytes) throws WSSecurityException {
        if (skiBytes == null) {
            throw new IllegalArgumentException("skiBytes is null");
        }
        if (isKeystore) {
            return getAliasForX509CertFromKeystore(skiBytes);
        } else {
            return getAliasForX509CertFromIdentity(skiBytes);
        }
    }

    /**
     * Returns the alias using the certificate skiBytes, if it exists among the aliases of the Identity
     * 
     * @param skiBytes
     * @return
     * @throws WSSecurityException
     */
    private String getAliasForX509CertFromKeystore(byte[] skiBytes) throws WSSecurityException {
        Certificate cert = null;
        boolean found = false;

        try {
            Enumeration e = myIdentity.getAliases();
            while (e.hasMoreElements()){
                String alias = (String) e.nextElement();
                Certificate[] certs = myIdentity.getCertChain(alias);
                if ((certs == null) || certs.length == 0) {
                    //
                    // no chain, fall back to the single certificate
                    //
                    cert = myIdentity.getCertificate(alias);
                    if (cert == null) {
                        return null;
                    }
                } else {
                    //
                    // use the first certificate of the chain
                    //
                    cert = certs[0];
                }
    
                if (cert instanceof X509Certificate) {
                    // SKI bytes come from the inherited getSKIBytesFromCert. Entries of a
                    // different length are skipped without a byte compare.
                    byte[] data = getSKIBytesFromCert((X509Certificate) cert);
                    if (data.length != skiBytes.length) {
                        continue;
                    }
                    // found ends true only if every byte matched. For example, two 20-byte values
                    // that differ at index 3 set found to false and break. Two zero-length arrays
                    // skip the loop and leave found false, so an empty SKI never matches.
                    for (int ii = 0; ii < data.length; ii++) {
                        if (data[ii] != skiBytes[ii]) {
                            found = false;
                            break;
                        }
                        found = true;
                    }
                    if (found) {
                        return alias;
                    }
                }
            }
        } catch (AXSecurityException ase) {
            ase.printStackTrace();
            throw new WSSecurityException(ErrorCode.FAILURE);
        }
        throw new WSSecurityException(ErrorCode.FAILED_CHECK );
    }

    // SKI values of the encryption certificate chain, computed once and
    // reused by repeated lookups through getAliasForX509Cert.
    private byte[][] skiCache = null;
    /**
     * Fills skiCache with one SKI per certificate of the encryption chain, index-aligned with the
     * chain, and leaves null in slots whose extraction failed. If the chain cannot be read, or no
     * slot succeeds, skiCache stays null, so the next lookup tries the build again.
     */
    private void buildSkiCahe(){
        Certificate cert = null;
        Certificate[] certs = null;
        
        try {
            Cert[] certChain = myIdentity.getEncryptionCertChain();
            certs = CertUtils.convertCertificateList( certChain );
        } catch (AXSecurityException ase ) {
            ase.printStackTrace();
            return;
        }
        
        skiCache = new byte[certs.length][];
        int kount = 0;
        for ( int i = 0; i < certs.length; i++){
            cert = certs[i];
            if (! (cert instanceof X509Certificate)) {
                skiCache[i] = null;
            } 
            try{
                skiCache[i] = getSKIBytesFromCert((X509Certificate)cert);
                // kount counts slots that produced SKI bytes; zero means the cache holds nothing
                // usable.
                kount ++; 
            } catch (WSSecurityException wse){
                skiCache[i] = null;
            }
        }
        if ( 0 == kount){
            skiCache = null;
        }
    }
    
    /**
     * Returns the key alias if the certificate skiBytes match the encryption certificate chain of the Identity object
     * 
     * @param skiBytes
     * @return
     * @throws WSSecurityException
     */
    private String getAliasForX509CertFromIdentity(byte[] skiBytes) throws WSSecurityException {
        Certificate cert = null;
        boolean found = false;
        
        // The cache is built lazily on the first lookup. If the build produced nothing, the lookup
        // fails with FAILED_CHECK instead of scanning.
        if (null == skiCache){
            buildSkiCahe();
            if (null == skiCache) {
                throw new WSSecurityException(ErrorCode.FAILED_CHECK);
            }
        }
        for ( int i = 0; i < skiCache.length; i++){
            if (null == skiCache[i]) {
                // ignore broken ones
                continue;
            }
            if (skiCache[i].length != skiBytes.length){
                // ditto if clearly not the same, with the data we have here
                continue;
            }
            // As in the keystore lookup, found only ends true after a full-length match, so
            // zero-length values never match.
            for ( int j = 0; j < skiCache[i].length; j++){
                if (skiCache[i][j] != skiBytes[j]){
                    found = false;
                    break;
                } else {
                    found = true;
                }
            }
            if (found) {
                // Any certificate of the chain can match, not only the first, and the answer is
                // still keyAlias.
                return keyAlias;
            }
        }

        throw new WSSecurityException(ErrorCode.FAILED_CHECK );
    }
    

    /**
     * Returns the alias using the certificate
     * 
     * @param cert
     * @return
     * @throws WSSecurityException
     */
    public String getAliasForX509Cert(Certificate cert) throws WSSecurityException {
        if (null == cert) {
            throw new IllegalArgumentException("Input cert is null");
        }
        if (isKeystore) {
            return getAliasForX509CertFromKeystore(cert);
        } else {
            return getAliasForX509CertFromIdentity(cert);
        }
    }

    /**
     * Returns the alias using the certificate, if it exists among the aliases of the Identity

     * @param cert
     * @return
     * @throws WSSecurityException
     */
    private String getAliasForX509CertFromKeystore(Certificate cert) throws WSSecurityException {
        X509Certificate x509cert = null;
        String alias = null;

        try {
            Enumeration e = myIdentity.getAliases();
            while (e.hasMoreElements()){
                alias = (String) e.nextElement();
                // Compares against the alias's single certificate from getCertificate, not its
                // chain. Certificate.equals compares the encoded forms.
                x509cert = (X509Certificate) myIdentity.getCertificate(alias);
                if (x509cert.equals(cert)) {
                    return alias;
                }
            }
        } catch (AXSecurityException ase ) {
            ase.printStackTrace();
            throw new WSSecurityException(ErrorCode.FAILURE);
        }
        throw new WSSecurityException(ErrorCode.FAILED_CHECK);
    }

    /**
     * Returns the key alias if the certificate is part of the encryption certificate chain of the Identity object

     * @param cert
     * @return
     * @throws WSSecurityException
     */
    private String getAliasForX509CertFromIdentity(Certificate cert) throws WSSecurityException {
        Certificate identCert = null;

        Certificate[] certs = null;

        try {
            Cert[] certChain = myIdentity.getEncryptionCertChain();
            certs = CertUtils.convertCertificateList( certChain );
            for ( int i = 0; i < certs.length; i++){
                identCert = certs[i];
                if ( null != identCert) {
                    // Any member of the chain equal to cert yields keyAlias. Null entries from the
                    // conversion are skipped.
                    if (identCert.equals(cert)) {
                        return keyAlias;
                    }
                }
            }
        } catch (AXSecurityException ase ) {
            ase.printStackTrace();
            throw new WSSecurityException(ErrorCode.FAILURE);
        }
        throw new WSSecurityException(ErrorCode.FAILED_CHECK);
    }

    /**
     * Returns the default alias for an X509 certificate.
     *
     * For TibCryptoDecryption we use the alias defined when built
     *
     */
    public String getDefaultX509Alias() {
        // Returns whatever keyAlias currently holds, including a null set through setKeyEntryName.
        return keyAlias;
    }

    public X509Certificate[] getCertificates(String alias) throws WSSecurityException {
        if (isKeystore) {
            return getCertificatesFromKeyStore(alias);
        } else {
            return getCertificatesFromIdentity(alias);
        }
    }

    private X509Certificate[] getCertificatesFromIdentity(String alias) throws WSSecurityException {
        try {
            // Matches when alias equals keyAlias, or when both are null. For example, with the
            // default keyAlias, "EncryptionKey" gives a one-element array and any other name gives
            // null.
            if ( ((null != alias) && (alias.equals(keyAlias)))
                ||((null == alias) && (null == keyAlias)) ) {
                // Only the encryption certificate is returned, wrapped alone, not its chain.
                Cert encryptionCert = myIdentity.getEncryptionCertificate();
                Cert[] encryptionCertArr = new Cert[1];
                encryptionCertArr[0] = encryptionCert;
                return CertUtils.convertCertificateList( encryptionCertArr );
            } else {
                return null;
            }
        } catch (AXSecurityException ase ) {
            throw new WSSecurityException(ErrorCode.FAILURE);
        }
    }
    
    private X509Certificate[] getCertificatesFromKeyStore(String alias) throws WSSecurityException {
        Certificate[] certs = null;

        try {
            certs = myIdentity.getCertChain(alias);
            if ((certs == null) || certs.length == 0) {
                //
                // no chain, fall back to the single certificate
                //
                Certificate cert;
                cert = myIdentity.getCertificate(alias);
                if (cert == null) {
                    return null;
                }
                certs = new Certificate[1];
                certs[0] = cert;
            }
        } catch (AXSecurityException ase ) {
            throw new WSSecurityException(ErrorCode.FAILURE);
        }
        // Every entry is cast to X509Certificate, so a non-X.509 entry raises ClassCastException.
        X509Certificate[] x509certs = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
            x509certs[i] = (X509Certificate) certs[i];
        }
        return x509certs;
    }

    /**
     * @param input
     * @throws CredentialException
     */
    public void load(InputStream input) throws CredentialException {
        // A null stream is rejected first. Any other stream is refused as unsupported.
        if (input == null) {
            throw new IllegalArgumentException("input stream cannot be null");
        }
        throw new UnsupportedOperationException("not supported for Decryption");
    }

    /**
     * Returns null even when a KeyStore was passed in; the stored one is only used for private key
     * reads.
     */
    public KeyStore getKeyStore() {
        return null;
    }

    /**
     * Always fails with FAILURE, as does getAliasesForDN below.
     */
    public boolean validateCertPath(X509Certificate[] certs) throws WSSecurityException {
        throw new WSSecurityException(ErrorCode.FAILURE);
    }
    
    public String[] getAliasesForDN(String subjectDN) throws WSSecurityException {
        throw new WSSecurityException(ErrorCode.FAILURE);
    }

	/**
	 * This method and the provider, identifier, factory and byte-conversion methods below only
	 * print a notice to standard output, then return null or nothing. Callers get no value from
	 * them.
	 */
	public String getCryptoProvider() {
		System.out.println("ERROR: We not impl this method: getCryptoProvider(), in the calss :TibCryptoDecryption.java "); 
		return null;
	}

	public void setCryptoProvider(String provider) {
		System.out.println("ERROR: We not impl this method: setCryptoProvider(), in the calss :TibCryptoDecryption.java "); 
		
	}

	public String getDefaultX509Identifier() throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getDefaultX509Identifier(), in the calss :TibCryptoDecryption.java "); 
		return null;
	}

	public void setDefaultX509Identifier(String identifier) {
		System.out.println("ERROR: We not impl this method: setDefaultX509Identifier(), in the calss :TibCryptoDecryption.java "); 
		
	}

    public void setCertificateFactory(
        String provider,
        CertificateFactory certFactory
    ) {
		System.out.println("ERROR: We not impl this method: setCertificateFactory(), in the calss :TibCryptoDecryption.java "); 
    }


	public byte[] getBytesFromCertificates(X509Certificate[] certs)
			throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getBytesFromCertificates(), in the calss :TibCryptoDecryption.java "); 
		return null;
	}

	public X509Certificate[] getCertificatesFromBytes(byte[] data)
			throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getCertificatesFromBytes(), in the calss :TibCryptoDecryption.java "); 
		return null;
	}

	public X509Certificate[] getX509Certificates(CryptoType cryptoType)
			throws WSSecurityException {
		// Ignores cryptoType and returns the identity's signing chain, not its encryption chain.
		// The result is null when there is no identity or no chain.
		Cert[] certChain = null;
        X509Certificate[] cert = null;
		try {
			if( myIdentity != null){
				 certChain = myIdentity.getSigningCertChain();
			 }
             
             if (certChain != null) {
            	 cert = new X509Certificate[certChain.length];
            	 for(int i=0;i<certChain.length;i++){
            		 cert[i] = certChain[i].getCertificate();
            	 }
             }
         } catch (AXSecurityException e) {
             // A read failure is printed and answered with null instead of a WSSecurityException.
             e.printStackTrace();
                System.out.println("ERROR: We not impl this method: getX509Certificates(), in the calss :TibCryptoDecryption.java "); 
 		    return null;
         }
		return cert;
	}

	public String getX509Identifier(X509Certificate cert)
			throws WSSecurityException {
		   System.out.println("ERROR: We not impl this method: getX509Identifier(), in the calss :TibCryptoDecryption.java "); 
		   return null;
	}

	public PrivateKey getPrivateKey(X509Certificate certificate,
			CallbackHandler callbackHandler) throws WSSecurityException {
			
	// identifier is always null, so the first branch is always taken, and the identity's
	// encryption key is returned regardless of the certificate or callbackHandler.
	String identifier = null;
	String password= null;
		if(null == identifier || !isKeystore){
			try {
				return getPrivateKeyFromIdentity(identifier, password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only when the identity lookup threw. The keystore lookup then runs with a null
		// identifier and a null password, and any exception it raises turns into null.
		try {
			return getPrivateKeyFromKeystore(identifier, password);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The boolean trust checks below print a notice and answer false, and the void ones throw
	 * FAILURE, so no chain or key is accepted as trusted.
	 */
	@Deprecated
	public boolean verifyTrust(X509Certificate[] certs)
			throws WSSecurityException {
	    System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoDecryption.java "); 
		return false;
	}

	public boolean verifyTrust(X509Certificate[] certs, boolean enableRevocation)
			throws WSSecurityException {
		  System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoDecryption.java "); 
		  return false;
	}

	public void verifyTrust(PublicKey publicKey) throws WSSecurityException {		
		System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoDecryption.java "); 
		throw new WSSecurityException(ErrorCode.FAILURE);
	}

	/**
	 * This overload does not reach the keystore-backed lookup; it prints a notice and returns
	 * null.
	 */
	public PrivateKey getPrivateKey(String identifier, String password)
			throws WSSecurityException {
		System.out.println("ERROR: We not impl this method: getPrivateKey(), in the calss :TibCryptoDecryption.java "); 
		return null;
	}

    public void verifyTrust(
        X509Certificate[] certs, boolean enableRevocation, Collection<Pattern> subjectCertConstraints
    ) throws WSSecurityException {
        System.out.println("ERROR: We not impl this method: verifyTrust(), in the calss :TibCryptoDecryption.java "); 
        throw new WSSecurityException(ErrorCode.FAILURE);
    }

    public void verifyDirectTrust(
        X509Certificate[] certs
    ) throws WSSecurityException {
        System.out.println("ERROR: We not impl this method: verifyDirectTrust(), in the calss :TibCryptoDecryption.java "); 
        throw new WSSecurityException(ErrorCode.FAILURE);
    }
}
