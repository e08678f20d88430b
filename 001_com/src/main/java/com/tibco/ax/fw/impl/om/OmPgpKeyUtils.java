/*
 * Reads OpenPGP key material, armored or binary, with Bouncy Castle and summarizes it as
 * OmPgpKeyProps. The parse methods call getPGPSecretKey or getPGPPublicKey twice over fresh
 * streams of the same bytes. One call finds the master key, used as signing key, and the other the
 * first subkey, used as encryption key. Both public parts then go to setKeyInfo, which fills
 * dates, lengths, fingerprints, IDs and user IDs. getArmoredKeyContent and getBinaryKeyContent
 * convert a file, stream or byte array between the armored and binary encodings. All methods are
 * static and share no state.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.util.BCSecurityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

public class OmPgpKeyUtils {
	/**
	 * Selectors for the lookup helpers: SIGNING_KEY picks the first master key, ENCRYPT_KEY picks
	 * the first non-master subkey found across the key rings.
	 */
	public static final int SIGNING_KEY = 0;
	public static final int ENCRYPT_KEY = 1;
	
	/**
	 * Returns props holding both secret keys; the encryption key is null when the content has no
	 * subkey. With checkPwd the password must be non-empty and must decrypt the signing key,
	 * otherwise BCSecurityException is thrown; without checkPwd the password is not used at all.
	 */
	public static OmPgpKeyProps parsePgpPrivateKeyContent(byte[] keyContent, String password, boolean checkPwd) throws BCSecurityException {
		OmPgpKeyProps props = null;
		ByteArrayInputStream is = new ByteArrayInputStream(keyContent);
		
		if (checkPwd && (password == null || password.length() == 0))
			throw new BCSecurityException("Password is required to extract PGP private key");
		
		// Each lookup reads its stream to the end, so a second ByteArrayInputStream over the same
		// bytes is built for the signing-key lookup.
		PGPSecretKey encryptionKey = getPGPSecretKey(is, ENCRYPT_KEY);
		is = new ByteArrayInputStream(keyContent);
		PGPSecretKey signingKey = getPGPSecretKey(is, SIGNING_KEY);
		if(signingKey == null)
			throw new BCSecurityException("Invalid PGP key content.");
		
		if(checkPwd) {
			try {
				// Decrypting the signing key is the only password check; the decrypted private key
				// is discarded and the encryption key is not tried.
				signingKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(password.toCharArray()));
			} catch (PGPException pgpEx) {
				throw new BCSecurityException("Unable to extract private key with the given password", pgpEx);
			}
		}
		
		// Dates, validity and user IDs in the props come from the signing (master) key only.
		props = setKeyInfo(encryptionKey != null ? encryptionKey.getPublicKey() : null, signingKey.getPublicKey());
		props.setSigningSecretKey(signingKey);
		props.setEncryptionSecreteKey(encryptionKey);
		
		if(is != null)
			try { is.close(); } catch (IOException ioe) {}
		
		return props;
	}

	/**
	 * Public-key counterpart of parsePgpPrivateKeyContent without any password; it throws when no
	 * master key is found, while a missing subkey just leaves the encryption key and its fields
	 * null.
	 */
	public static OmPgpKeyProps parsePgpPublicKeyContent(byte[] keyContent) throws BCSecurityException {
		OmPgpKeyProps props = null;
		ByteArrayInputStream is = new ByteArrayInputStream(keyContent);
		
		PGPPublicKey encryptionKey = getPGPPublicKey(is, ENCRYPT_KEY);
		is = new ByteArrayInputStream(keyContent);
		PGPPublicKey signingKey = getPGPPublicKey(is, SIGNING_KEY);
		
		if(signingKey == null)
			throw new BCSecurityException("Invalid PGP key content.");
		
		props = setKeyInfo(encryptionKey, signingKey);
		props.setSigningPublicKey(signingKey);
		props.setEncryptionPublicKey(encryptionKey);
		
		if(is != null)
			try { is.close(); } catch (IOException ioe) {}
		
		return props;
	}
	
	/**
	 * Fills only the descriptive props and never stores the key objects in them. For public
	 * content a missing subkey makes the master key serve as encryption key too, so the encryption
	 * fields are always set. For private content those fields stay unset in that case, and the
	 * password rules match parsePgpPrivateKeyContent.
	 */
	public static OmPgpKeyProps parsePgpKeyContent(byte[] keyContent, boolean isPublicKey, String password, boolean checkPwd) throws BCSecurityException {
		OmPgpKeyProps props = null;
		ByteArrayInputStream is = new ByteArrayInputStream(keyContent);
		
		if(isPublicKey) {
			PGPPublicKey encryptionKey = getPGPPublicKey(is, ENCRYPT_KEY);
			is = new ByteArrayInputStream(keyContent);
			PGPPublicKey signingKey = getPGPPublicKey(is, SIGNING_KEY);
			
			if(signingKey == null)
				throw new BCSecurityException("PGP key contains no signing key which is not allowed.");
			
			if(encryptionKey == null)
				encryptionKey = signingKey;
			
			props = setKeyInfo(encryptionKey,signingKey);
		} else {
			if (checkPwd && (password == null || password.length() == 0))
				throw new BCSecurityException("Password is required to extract PGP private key");
			
			PGPSecretKey encryptionKey = getPGPSecretKey(is, ENCRYPT_KEY);
			is = new ByteArrayInputStream(keyContent);
			PGPSecretKey signingKey = getPGPSecretKey(is, SIGNING_KEY);
			
			if(signingKey == null)
				throw new BCSecurityException("PGP key contains no signing key which is not allowed.");
			
			if(checkPwd) {
				try {
					signingKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(password.toCharArray()));
				} catch (PGPException pgpEx) {
					throw new BCSecurityException("Unable to extract private key with the given password", pgpEx);
				}
			}
				
			props = setKeyInfo(encryptionKey != null ? encryptionKey.getPublicKey() : null , signingKey.getPublicKey());
		}
		
		if(is != null)
			try { is.close(); } catch (IOException ioe) {}
		
		return props;
	}
	
	/**
	 * PGPUtil.getDecoderStream accepts either armored or binary input. Rings are scanned in order
	 * and both loops stop at the first match, so the signing key comes from the first ring with a
	 * master key and the encryption key from the first ring having a subkey. Returns null when
	 * nothing matches; parse errors become BCSecurityException.
	 */
	private static PGPPublicKey getPGPPublicKey(InputStream keyContent, int encORsign) throws BCSecurityException {
		PGPPublicKey publicKey = null;
		InputStream in = null;
		
		try {
			in = PGPUtil.getDecoderStream (keyContent);
			
            PGPPublicKeyRingCollection keyRings = new PGPPublicKeyRingCollection(in);
            Iterator keyRingsIterator = keyRings.getKeyRings();
            
            PGPPublicKey key = null;
            
            while(key == null && keyRingsIterator.hasNext()) {
            	PGPPublicKeyRing keyRing = (PGPPublicKeyRing)keyRingsIterator.next();
            	
            	Iterator keysIterator = keyRing.getPublicKeys();
            	
            	while(key == null && keysIterator.hasNext()) {
            		PGPPublicKey tmpKey = (PGPPublicKey)keysIterator.next();
            	
            		if(encORsign == OmPgpKeyUtils.SIGNING_KEY) { // checking with the master key
            			if(tmpKey.isMasterKey())
            				key = tmpKey;
            			continue;  			
            		} else {
            			// Only the first subkey is taken even when a ring holds several.
            			if(!tmpKey.isMasterKey()) // there is one master / multiple sub keys
            				key = tmpKey;
            		}
            	}
        	}

            if(key != null)
            	  publicKey =  key;

		} catch(PGPException pgpe){
			pgpe.getUnderlyingException();
			throw new BCSecurityException("Error occurred while extracting PGP public key:", pgpe);
		} catch (Exception e) {
			throw new BCSecurityException("Error occurred while extracting PGP public key:", e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ioe) { /* ignore */ }
		}
		return publicKey;
	}
	
	/**
	 * Same scan as getPGPPublicKey over secret key rings. BCSecurityException is thrown here
	 * without a throws clause, so it must be unchecked; callers get the message 'Invalid PGP key
	 * content.' on any parse failure.
	 */
	private static PGPSecretKey getPGPSecretKey(InputStream keyContent, int encORsign) {
		PGPSecretKey secretKey = null;
		InputStream in = null;
		
		try {
			in = PGPUtil.getDecoderStream (keyContent);
			
            PGPSecretKeyRingCollection keyRings = new PGPSecretKeyRingCollection(in);
            Iterator keyRingsIterator = keyRings.getKeyRings();
            
            PGPSecretKey key = null;

            while(key == null && keyRingsIterator.hasNext()) {
            	PGPSecretKeyRing keyRing = (PGPSecretKeyRing)keyRingsIterator.next();
            	
            	Iterator keysIterator = keyRing.getSecretKeys();
            	
            	while(key == null && keysIterator.hasNext()) {
            		PGPSecretKey tmpKey = (PGPSecretKey)keysIterator.next();
            	
            		if(encORsign == OmPgpKeyUtils.SIGNING_KEY) { // checking with the master key
            			if(tmpKey.isMasterKey())
            				key = tmpKey;
            			continue;  			
            		} else {
            			if(!tmpKey.isMasterKey()) // there is one master / multiple sub keys
            				key = tmpKey;
            		}
            	}
        	}

            if(key != null)
            	secretKey =  key;
		} catch(PGPException pgpe){
			pgpe.getUnderlyingException();
			throw new BCSecurityException("Invalid PGP key content.", pgpe);
		} catch (Exception e) {
			throw new BCSecurityException("Invalid PGP key content.", e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ioe) { /* ignore */ }
		}
		return secretKey;
	}
	
	/**
	 * Builds a fresh props object; signingKey must be non-null, while encryptionKey may be null
	 * and then its fields keep their defaults.
	 */
	private static OmPgpKeyProps setKeyInfo(PGPPublicKey encryptionKey, PGPPublicKey signingKey) throws BCSecurityException {
		OmPgpKeyProps props = new OmPgpKeyProps();
		
		Date creationDate = signingKey.getCreationTime();
		props.setCreationDate(creationDate);
		
		// A validDays of 0 yields a null expiration date; otherwise the date is the creation time
		// plus that many calendar days, e.g. 30 valid days gives the same time of day 30 days
		// after creation, with month rollover handled by the calendar.
		int validDays = signingKey.getValidDays();
		if(validDays == 0) {//Never expires	
			props.setExpirationDate(null);
		} else {
			Calendar cal = new GregorianCalendar();
			cal.setTime(creationDate);
			cal.add(Calendar.DATE, validDays);
			Date expirationDate = cal.getTime();
			props.setExpirationDate(expirationDate);
		}		
		
		props.setSigningKeyLength(signingKey.getBitStrength());
		props.setSigningKeyFingerprint(convertBytesToHexString(signingKey.getFingerprint()));
		props.setSigningAlgorithm(signingKey.getAlgorithm());
		// Long.toHexString gives lowercase hex without leading zeros and prints negative IDs as
		// their unsigned 64-bit value, so an ID whose top byte is zero has fewer than 16 digits.
		props.setSigningKeyId(Long.toHexString(signingKey.getKeyID()));
		if(encryptionKey != null) {
			props.setEncryptionKeyLength(encryptionKey.getBitStrength());
			props.setEncryptionKeyFingerprint(convertBytesToHexString(encryptionKey.getFingerprint()));
			props.setEncryptionAlgorithm(encryptionKey.getAlgorithm());
			props.setEncryptionKeyId(Long.toHexString(encryptionKey.getKeyID()));
		}
			
		// User IDs are copied into a String array in iteration order; each entry is cast to
		// String.
		Iterator uids = signingKey.getUserIDs();
		Vector v = new Vector();
		while(uids.hasNext())
			v.add(uids.next());
		
		String[] userIds = new String[v.size()];
		for(int i = 0; i < v.size(); i++)
			userIds[i] = (String)v.get(i);
		
		props.setUserIDs(userIds);
		
		return props;
	}
	
	/**
	 * Each byte becomes two hex digits, a space follows every second byte, and the result is
	 * trimmed and upper-cased. Integer.toHexString sign-extends, so byte 0xAB gives 'ffffffab' and
	 * only the last two characters are kept, while 0x0A gives 'a' and gets a leading zero.
	 * Example: bytes 12 AB 03 FF give '12AB 03FF'.
	 */
	private static String convertBytesToHexString(byte[] b) {
		int len = b.length;
		StringBuffer tmpBuffer = new StringBuffer(len*2);
	
		for(int i = 0; i < len; i++) {
			String hexString = Integer.toHexString((int)b[i]);
		
			int hexLength = hexString.length();
	
			if(hexLength == 1) {
				tmpBuffer.append("0" + hexString);
			} else	{
				tmpBuffer.append(hexString.substring(hexLength-2, hexLength));
			}
			int mod = i % 4;
			if(mod == 1 || mod == 3) {
				tmpBuffer.append(" ");
			}
		}
	
		return tmpBuffer.toString().trim().toUpperCase();
	}

	/**
	 * Returns the key bytes in ASCII-armored form. A File or InputStream source is read fully, and
	 * the stream is left open; a byte array is used directly. A null source or a type outside the
	 * listed branches gets BCSecurityException.
	 */
	public static byte[] getArmoredKeyContent(Object source) throws Exception {
		InputStream decoded = null;
		byte[] original = null;
		if(source instanceof File) {
			FileInputStream fis = new FileInputStream((File)source);
			try { original = IOUtils.toByteArray(fis); } finally { fis.close(); }
			decoded = PGPUtil.getDecoderStream(new ByteArrayInputStream(original));
		}
		else if(source instanceof InputStream) {
			original = IOUtils.toByteArray((InputStream)source);
			decoded = PGPUtil.getDecoderStream(new ByteArrayInputStream(original));
		}
		else if(source instanceof URL) {
		}
		else if (source instanceof byte[]) {
			original = (byte[])source;
			decoded = PGPUtil.getDecoderStream(new ByteArrayInputStream(original));
		}
		else {
			throw new BCSecurityException("PGP Credential source must be either file, stream or url.");
		}
	
		// An armored decoder stream means the input already is ASCII armor, so the original bytes
		// are returned unchanged.
		if(decoded instanceof ArmoredInputStream)
			return original;
	
		//otherwise, first need to convert from binary to ascii
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		// The armor writer adds header and checksum; closing it before toByteArray writes the
		// trailer, without which the output would be incomplete.
		ArmoredOutputStream armoredOS = new ArmoredOutputStream(bao);
	
		byte[] buf = new byte[512];
		int cnt = 0;
		while((cnt = decoded.read(buf)) != -1)
			armoredOS.write(buf, 0, cnt);
		decoded.close();
		armoredOS.close();
		return bao.toByteArray();
	}
	
	/**
	 * Inverse of getArmoredKeyContent; unlike it, rejects a null source with its own message
	 * before checking the type.
	 */
	public static byte[] getBinaryKeyContent(Object source) throws Exception {
		InputStream decoded = null;
		byte[] original = null;
		if(source == null)
			throw new BCSecurityException("The key content is empty.");
		
		if(source instanceof File) {
			FileInputStream fis = new FileInputStream((File)source);
			try { original = IOUtils.toByteArray(fis); } finally { fis.close(); }
			decoded = PGPUtil.getDecoderStream(new ByteArrayInputStream(original));
		}
		else if(source instanceof InputStream) {
			original = IOUtils.toByteArray((InputStream)source);
			decoded = PGPUtil.getDecoderStream(new ByteArrayInputStream(original));
		}
		else if(source instanceof URL) {
		}
		else if (source instanceof byte[]) {
			original = (byte[])source; 
			decoded = PGPUtil.getDecoderStream(new ByteArrayInputStream(original));
		}
		else {
			throw new BCSecurityException("PGP Credential source must be either file, stream or url.");
		}

		// The input is returned unchanged only when the decoder stream is a BCPGInputStream; any
		// other decoder stream is copied through a BCPGOutputStream.
		if(decoded instanceof BCPGInputStream)
			return original;

		//otherwise, first need to convert from ascii to binary
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		BCPGOutputStream binaryOS = new BCPGOutputStream(bao);

		byte[] buf = new byte[512];
		int cnt = 0;
		while((cnt = decoded.read(buf)) != -1)
			binaryOS.write(buf, 0, cnt);
		decoded.close();
		// binaryOS is closed before bao is read so all written bytes reach the byte array.
		binaryOS.close();
		return bao.toByteArray();
	}
	
	public static void main(String[] args) {
	}
}
