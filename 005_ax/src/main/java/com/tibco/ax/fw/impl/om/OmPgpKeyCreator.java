/*
 * Generates an OpenPGP key pair and returns both key rings as ASCII-armored bytes. The constructor
 * stores the identity, expiry, passphrase and key size. createKey() must run first. It builds
 * signature subpackets, makes a signing master key and an encryption subkey, and feeds them to a
 * Bouncy Castle key ring generator. It then encodes the secret and public rings into two in-memory
 * buffers, which getSecretKey() and getPublicKey() copy out. All key generation asks for the "BC"
 * provider by name, so that provider must already be registered, as main does.
 */
package com.tibco.ax.fw.impl.om;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

public class OmPgpKeyCreator {

	/**
	 * Selects DSA for the signing master key and ElGamal for the encryption subkey.
	 */
	public static final int DSA_EL_GAMAL = 0;
	
	/**
	 * Selects RSA for both the signing master key and the encryption subkey.
	 */
	public static final int RSA_RSA = 1;
	private String alias;
	
	private int keyType;
	private String realName;
	private String email;
	private Calendar expirationDate;
	private String password;
	/**
	 * Set in the constructor when no expiration Calendar is given; it makes getExpirationDate
	 * return 0.
	 */
	private boolean neverExpires = false;
	/**
	 * Used as the bit size for RSA and ElGamal keys; DSA ignores it and always uses 1024.
	 */
	private int keyLength;
	
	/**
	 * Both buffers stay null until createKey finishes, so the getters return null before that.
	 */
	private ByteArrayOutputStream publicKey;
	private ByteArrayOutputStream secretKey;
	
	/**
	 * Cipher that protects the secret keys in the generated ring with the passphrase.
	 */
	private int m_keyringSymAlgorithm = PGPEncryptedData.AES_256;
	
	/**
	 * Preference lists are written in this order into the self-signature, most preferred first.
	 */
	private int[] m_compressionAlgorithms = {
	        PGPCompressedData.ZIP,
	        PGPCompressedData.ZLIB,
	};

	private int[] m_hashAlgorithms = {
	        HashAlgorithmTags.SHA512,
	        HashAlgorithmTags.SHA384,
	        HashAlgorithmTags.SHA256,
	        HashAlgorithmTags.SHA1,
	};

	private int[] m_symmetricAlgorithms = {
	        PGPEncryptedData.AES_256,
	        PGPEncryptedData.AES_192,
	        PGPEncryptedData.AES_128,
	        PGPEncryptedData.TRIPLE_DES,
	        PGPEncryptedData.CAST5,
	        PGPEncryptedData.BLOWFISH,
	};
	
	
	public OmPgpKeyCreator(String alias, int keyType, String realName, String email, Calendar expirationDate,String password, int keyLength) {
		this.alias = alias;
		this.keyType = keyType;
		this.realName = realName;
		this.email = email;
		this.expirationDate = expirationDate;
		this.password = password;
		this.keyLength = keyLength;
		if (this.expirationDate == null) {
			this.neverExpires=true;
		}
	}
	
	/**
	 * Steps must run in this order: the subpacket vector and both key pairs exist before the ring
	 * generator is built, and the subkey is added before either ring is generated. A null password
	 * fails at toCharArray, before any ring is written.
	 */
	public void createKey() throws Exception {
		long expirationDate = getExpirationDate();
		
		PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator();
        subpacketGenerator.setKeyExpirationTime(false, expirationDate); //key expiration time in seconds
        subpacketGenerator.setPreferredSymmetricAlgorithms(false, m_symmetricAlgorithms);
        subpacketGenerator.setPreferredCompressionAlgorithms(false, m_compressionAlgorithms);
        subpacketGenerator.setPreferredHashAlgorithms(false, m_hashAlgorithms);
        // The exportable flag is marked critical; the preference and expiry subpackets are not.
        subpacketGenerator.setExportable(true, true);
       
        PGPSignatureSubpacketVector subpacketVector = subpacketGenerator.generate();
        
        PGPKeyPair cryptoKeyPair = getCryptoKeys();
		PGPKeyPair signKeyPair = getSigningKeys();
		
		// The signing pair becomes the master key, self-certified with a positive certification
		// over the user ID, carrying the hashed subpackets built above; no unhashed subpackets are
		// added.
		PGPKeyRingGenerator keyRingGen = new PGPKeyRingGenerator(
				PGPSignature.POSITIVE_CERTIFICATION,
				signKeyPair, 
				getUserId(), 
				m_keyringSymAlgorithm, 
				password.toCharArray(), 
				subpacketVector, 
				null,
				new SecureRandom(),
				"BC");
		keyRingGen.addSubKey(cryptoKeyPair);
		
		secretKey = new ByteArrayOutputStream();
		OutputStream secretOut = new ArmoredOutputStream(secretKey);
		PGPSecretKeyRing secRing = keyRingGen.generateSecretKeyRing();
		secRing.encode(secretOut);
		// Closing the armored stream writes the armor trailer, so the buffer holds a complete
		// block only after close.
		secretOut.close();
		
		publicKey = new ByteArrayOutputStream();
		OutputStream publicOut = new ArmoredOutputStream(publicKey);
		PGPPublicKeyRing pubRing = keyRingGen.generatePublicKeyRing();
		pubRing.encode(publicOut);
		publicOut.close();
	}
	
	//returns 0  in case of no expiration Date.
	//otherwise returns the duration in seconds
	private long getExpirationDate() {
		long validTimeInSeconds=0;
		if (this.neverExpires) {
			return validTimeInSeconds;
		}
		Calendar today = new GregorianCalendar();
		expirationDate.set(Calendar.HOUR_OF_DAY, 23);
		expirationDate.set(Calendar.MINUTE, 59);
		expirationDate.set(Calendar.SECOND, 59);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		long expDate = expirationDate.getTime().getTime();
		long curDate = today.getTime().getTime();
		// Milliseconds are not reset on either Calendar, so integer division truncates any
		// leftover fraction of a second.
		validTimeInSeconds = (expDate - curDate)/1000;
		
		return validTimeInSeconds;
	}
	
	/**
	 * Builds "realName <email>", or only realName when email is null or empty; a null realName is
	 * appended as the text "null".
	 */
	private String getUserId(){
		StringBuffer userId = new StringBuffer();
		userId.append(realName);
		if (email!=null && email.length()>0) {
			userId.append(" <");
			userId.append(email);
			userId.append(">");
		}
		return userId.toString();
	}

	private PGPKeyPair getSigningKeys() throws Exception {
		return getKeyPair(true);
	}
	private PGPKeyPair getCryptoKeys() throws Exception {
		return getKeyPair(false);
	}

	/**
	 * Maps keyType and role to an OpenPGP algorithm tag; any keyType other than the two constants
	 * leaves the result null.
	 */
	private PGPKeyPair getKeyPair(boolean _isSigningKey) throws Exception {
		PGPKeyPair pgpKeyPair = null;
		switch(keyType) {
		case DSA_EL_GAMAL:
			if (_isSigningKey) {
				pgpKeyPair = generateKeyPair(PublicKeyAlgorithmTags.DSA);
			} else {
				pgpKeyPair = generateKeyPair (PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT);
			}
			break;
		case RSA_RSA:
			if (_isSigningKey) {
				pgpKeyPair = generateKeyPair(PublicKeyAlgorithmTags.RSA_SIGN);
			} else {
				pgpKeyPair = generateKeyPair (PublicKeyAlgorithmTags.RSA_ENCRYPT);
			}			
			break;
		}
		System.out.println("************ End   [PGPKeyCreator.getKeyPair]");
		
		return pgpKeyPair;
	}
	
	/**
	 * The tag picks the JCA algorithm name, with "RSA" as the default for unmatched tags. The
	 * PGPKeyPair is stamped with the current time as its creation date.
	 */
	private PGPKeyPair generateKeyPair(int _keyType) throws Exception {
		System.out.println("************ Start [PGPKeyCreator.generateKeyPair]");
		System.out.println("input parameter _keyType "+_keyType);
		
		PGPKeyPair pgpKeyPair = null;
		
		String keyAlgorithmName= "RSA"; 
		switch (_keyType) {
		case PublicKeyAlgorithmTags.DSA:
			keyAlgorithmName = "DSA";
			break;
		case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
			keyAlgorithmName = "ELGamal";
			break;
		case PublicKeyAlgorithmTags.RSA_SIGN:		
		case PublicKeyAlgorithmTags.RSA_ENCRYPT:
			keyAlgorithmName = "RSA";
			break;
		}
	    KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyAlgorithmName, "BC");
	    if (_keyType == PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT) {
	    	kpg.initialize(keyLength, new SecureRandom());
	    }
	    else if (_keyType == PublicKeyAlgorithmTags.DSA) {
	    	// DSA size is fixed here and does not follow keyLength.
	    	kpg.initialize(1024, new SecureRandom());
	    } else { //for rsa				
	    	kpg.initialize(keyLength, new SecureRandom());
	    }
		KeyPair kp = kpg.generateKeyPair();
		pgpKeyPair = new PGPKeyPair(_keyType, kp, new Date(), "BC");
		
		System.out.println("************ End   [PGPKeyCreator.generateKeyPair]");
		
		return pgpKeyPair;
	}
	
	/**
	 * Returns a new copy of the armored public ring on each call, so changing the array does not
	 * affect the stored buffer.
	 */
	public byte[] getPublicKey() {
		if (this.publicKey==null ) {
			return null;
		}
		else {
			return this.publicKey.toByteArray();
		}
	}

	/**
	 * Returns a new copy of the armored, passphrase-protected secret ring, or null before
	 * createKey.
	 */
	public byte[] getSecretKey() {
		if (this.secretKey==null ) {
			return null;
		}
		else {
			return this.secretKey.toByteArray();
		}
	}
	
	/**
	 * Registers the Bouncy Castle provider, creates a DSA/ElGamal key valid for one year, and
	 * writes the public and secret rings to two files.
	 */
	public static void main(String[] args) {
				
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {

		}
		Security.addProvider(new BouncyCastleProvider());
		
		
		//create pgp key
		int keyType = OmPgpKeyCreator.DSA_EL_GAMAL;
		String alias = "Sample first PGP key";
		String realName = "Sample User";
		String email = "sample.user@mail.example";
		Calendar expiration = new GregorianCalendar();
		expiration.add(Calendar.YEAR, 1);
		String passphrase = "PASSPHRASE_PLACEHOLDER";
		int keyLen=1024;

		OmPgpKeyCreator creator =  new OmPgpKeyCreator(alias, keyType, realName,email,expiration,passphrase,keyLen);
		try {
			// On failure the stack trace is printed and nothing is written, since both getters
			// would return null.
			creator.createKey();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		//save the created keys into the file
		try {
			FileOutputStream pub_fos = new FileOutputStream("c:/temp/pgp_public.dat");
			byte[] public_key_data =  creator.getPublicKey();
			pub_fos.write(public_key_data);
			
			FileOutputStream private_fos = new FileOutputStream("c:/temp/pgp_private.dat");
			byte[] private_key_data =  creator.getSecretKey();
			private_fos.write(private_key_data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}
