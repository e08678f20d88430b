/*
 * Static factory that builds a fresh Crypto for each WS-Security purpose: encryption, signing,
 * decryption or signature verification. Each method passes its identity, keystore, key entry name
 * or trusted-certificate store straight to the matching constructor and caches nothing, so every
 * call returns a new object.
 */
package com.tibco.security.tibcryptx.wss.components.crypto;

import com.tibco.security.Identity;
import com.tibco.security.TrustedCerts;

import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wss4j.common.crypto.Crypto;

public class TibCryptoFactory {
	
	private static Log log = LogFactory.getLog(TibCryptoFactory.class);
	
	public static Crypto getInstanceForEncryption() {
		return new TibCryptoEncryption();
	}
	
	public static Crypto getInstanceForSignature(Identity identity, KeyStore keystore) {
		return new TibCryptoSignature(identity, keystore);
	}
	
	public static Crypto getInstanceForDecryption(Identity identity) {
		return new TibCryptoDecryption(identity);
	}
	
	
	/**
	 * Same as the one-argument overload, but also passes keyEntryName through so the decryption
	 * object can be tied to one key entry.
	 */
	public static Crypto getInstanceForDecryption(Identity identity, String keyEntryName) {
		return new TibCryptoDecryption(identity, keyEntryName);
	}
	
	public static Crypto getInstanceForSignatureVerification(TrustedCerts datastore) {
		return new TibCryptoSignatureVerification(datastore);
	}

}
