/*
 * Static security helpers that share class-level state. Master secret activation passes the
 * password to the key store and then the system store and records a hint built from random
 * characters; reset undoes this and zeroes the password array. getSSLFactory initializes
 * SSLFactory once for a vendor, reorders JCE providers and caches the wrapper. A static
 * initializer detects a limited crypto policy and loads cipher key lengths, and getCiphers uses
 * that flag to pick one of the fixed cipher id arrays for an HTTPS grade.
 */
package com.tibco.ax.fw.crypto;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.crypto.token.IToken;
import com.tibco.ax.fw.crypto.token.impl.TokenImpl;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ssl.SSLFactory;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;

/**
 * Security utilities: master secret handling, token reading, SSL factory
 * setup and cipher selection by grade.
 */
public class Utils {

	public static void setMasterSecret(IRepository config, char[] pwd) 
	throws AXSecurityException {
		// The null check runs before any store is touched, so a rejected call changes nothing.
		if (config == null || pwd == null)
			throw new AXSecurityException(
					"Invalid parameters for activating master secret.");
		BCTrace trace = TracerFactory.getTracer();
		ISystemStore sysStore = config.getSystemStore();
		IServerInfo serverInfo = sysStore.getServerInfo();
		if (trace.isDebug())
			trace.debug("Switching to Master Security Mode...");
		if (serverInfo.getBcProperties().isMasterSecret())
			trace.debug("Confiuration Store Master Security Mode is already "
					+ "activated, reactivating with new secret...");
		// The key store is switched before the system store; if either call throws, no hint is
		// written.
		config.getKeyStore().setMasterSecret(pwd);
		config.getSystemStore().setMasterSecret(pwd);
        // Edits must go to the object returned by lockForEdit, so serverInfo is reassigned before
        // the hint is set on it.
        serverInfo = (IServerInfo)sysStore.lockForEdit(serverInfo);
		// The hint is "##", 10 random chars, "##", 10 random chars, "##": 26 characters, each
		// random one from the '0'..'z' range of getRndChars.
		String hint = "##"+new String(getRndChars(10))+"##"+new String(getRndChars(10))+"##";
		// The hint is stored only after doSecret processes it with the password's UTF-8 bytes from
		// getk as key.
		serverInfo.getBcProperties().setMasterSecretHint(MiscUtil.doSecret(hint, getk(pwd)));
		if (trace.isDebug())
			trace.debug("Configuration Store Master Security Mode activated " +
					"successfully.");
	}
	
	public static void resetMasterSecret(IRepository config, char[] pwd) 
	throws AXSecurityException {
		if (config == null)
			throw new AXSecurityException(
					"Invalid parameters for deactivating Master Security Mode.");
		BCTrace trace = TracerFactory.getTracer();
		ISystemStore sysStore = config.getSystemStore();
		IServerInfo serverInfo = sysStore.getServerInfo();
		// When the store is not in master mode, nothing is changed and pwd is left intact.
		if (!serverInfo.getBcProperties().isMasterSecret()) {
			trace.debug("Configuration Store is not in Master Security Mode, " +
					"no need to reset...");
			return;
		}
		if (trace.isDebug())
			trace.debug("Resetting Master Security Mode...");
		// Both stores are reset before pwd is cleared, because each call still receives the
		// caller's characters; afterwards the caller's array holds only zeros.
		config.getKeyStore().resetMasterSecret(pwd);
		config.getSystemStore().resetMasterSecret(pwd);
        serverInfo = (IServerInfo)sysStore.lockForEdit(serverInfo);
		serverInfo.getBcProperties().setMasterSecretHint(null);
		clear(pwd); // wipe the secret from memory
		if (trace.isDebug())
			trace.debug("Configuration Store Master Security Mode deactivated " +
					"successfully.");
	}
	
	/**
	 * Zeroes out the given characters
	 */
	private static void clear(char[] chars) {
		for(int i=0; i<chars.length; i++) {
			chars[i] = (char)0;
		}
	}
	/**
	 * Generates random characters in the range '0' to 'z'
	 */
	public static char[] getRndChars(int length) {
		byte min = (byte)new Character('0').charValue(); // 0x30 (48)
		byte max = (byte)new Character('z').charValue(); // 0x7A (122), 75 in total
		// nextInt excludes its bound, so max is raised to 123 to include 'z'; the bound 123 - 48 =
		// 75 gives offsets 0..74, that is chars 48..122.
		max++;
		char[] chars = new char[length];
		
		Random rnd = new SecureRandom();
		for(int i=0; i<length; i++) 
			chars[i] = (char)(rnd.nextInt((int)(max-min))+min);
		
		return chars;
	}
	/**
	 * Encodes the characters as UTF-8 bytes, or returns null on failure
	 */
	public static byte[] getk(char[] key) {
		// Encoding failures are swallowed, so callers get null instead of an exception.
		try {
			return new String(key).getBytes("UTF-8");
		}
		catch (Exception ex) { return null;	} 
	}
	
	public static IToken readGsToken(byte[] tknBlob) 
	throws AXSecurityException
	{
		return new TokenImpl(tknBlob);
	}
	
	/**
	 * Disables the Entrust JSSE
	 * by removing the JSSE Provider and the
	 * IAIK JSSE provider
	 */
	public static void disableEntrustJSSE() {
		//Remove the TIBCO JSSE Provider (wrapper) first,
        //then the IAIK Provider.
        try {
            // Both removals share one try that swallows any Throwable, so this method always
            // returns normally.
            Security.removeProvider("TIBCOJSSEEntrustWrapper");
            Security.removeProvider("IAIK_JSSE");
        } catch (Throwable t) {
        }
    }
	
	/**
	 * Set by the first successful getSSLFactory call and never cleared; volatile so other threads
	 * see the published wrapper.
	 */
	private volatile static SslFactoryWrapper sslFactoryWrapper = null;
	
	public static SslFactoryWrapper getSSLFactory() throws B2BException {
		return getSSLFactory(null);
	}
	
	public static SslFactoryWrapper getSSLFactory(String vendorPref) 
	throws B2BException {
		
		// Once cached, the wrapper is returned whatever vendorPref is, even null, so the first
		// successful vendor stays in effect.
		if (sslFactoryWrapper != null) { return sslFactoryWrapper; }
		
		if (vendorPref == null)
			throw new B2BException("Empty SSL security vendor not allowed");
		
        // These JVM-wide properties are set before the vendor is validated, so they change even
        // when the vendor is rejected below.
        System.setProperty("javax.net.ssl.trustStore", "NONE");
        System.setProperty("javax.net.ssl.keyStore", "NONE");
        
        // Matching ignores case, so "sun" and "SUN" both map to j2se; only the Entrust branch
        // keeps the Entrust JSSE providers, and every accepted branch moves SunJCE first.
        String vendor = vendorPref.toUpperCase();
        if ("SUN".equals(vendor)) {
            vendor = "j2se";
        	disableEntrustJSSE();
            renderSunProvider();
        } 
        else if ("ENTRUST".equals(vendor)) {
            vendor = "entrust61";
            renderSunProvider();
        }
        else if ("IBM".equals(vendor)) {
            vendor = "ibm";
        	disableEntrustJSSE();
            renderSunProvider();
        }
        else
            throw new B2BException("Invalid SSL Security Vendor: " + vendor );
        
        try {
            // On failure the error is traced and rethrown as B2BException with nothing cached, so
            // a later call starts over.
            SSLFactory.init(vendor);
            return (sslFactoryWrapper = new SslFactoryWrapper(SSLFactory.getInstance(), vendor));
        } catch (Throwable e) {
            BCTrace trace = TracerFactory.getTracer();
            if (trace.isError()) 
            	trace.error(e);
            throw new B2BException("Cannot create socket factory with vendor " + vendor + ": " + e.getMessage());
        }
	}
	
	private static boolean limitedCiphers = false;
	private static Map<Integer,Integer> cipherLengthMap = new HashMap<Integer,Integer>();
	// pairs of cipher id and key length in bits
	private static final int[] allCiphers = {
	    0xDD, 256,
		0xDC, 128,
	    0xD4, 168,
	    0xD3, 64,
	    0xD2, 40,
	    0x79, 256,
	    0x78, 128,
	    0x66, 168,
	    0x65, 64,
	    0x64, 40,
	    0x15, 256,
	    0x14, 128,
	    0x09, 168,
	    0x08, 64,
	    0x07, 40,
	    0x06, 40,
	    0x05, 128,
	    0x04, 128,
	    0x03, 40,
	    0x02, 0,
	    0x01, 0,
	};
		
	public final static int[] aboveExport = new int[] {
	     0xDD, 0xDC, 0xD4, 0xD3, 
	     0x79, 0x78, 0x66, 0x65, 
	     0x15, 0x14, 0x09, 0x08, 
	     0x05, 0x04};

	public final static int[] only256andStronger = new int[] {0xDD, 0x79, 0x15};
		
	public final static int[] onlyStrongerThan128 = new int[] {0xDD, 0xD4, 0x79, 0x66, 0x15, 0x09};
		
	public final static int[] only128AndStronger = new int[] {0xDD, 0xD4, 0x79, 0x66, 
														 0x15, 0x09, 0xDC, 0x78, 
														 0x14, 0x05, 0x04};
		
	public final static int[] only128  = new int[] {0x14, 0x05, 0x04, 0xDC, 0x78};
		
	public final static int[] only128AndWeaker = new int[] {0x14, 0x05, 0x04, 0xDC, 0x78, 
														   0xD3, 0xD2, 0x65, 0x64, 
														   0x08, 0x07, 0x06, 0x03, 
														   0x02, 0x01
														  };
	public final static int[] between128InclAndAboveExport = new int[] {0x14, 0x05, 0x04, 
																    0xDC, 0x78, 0xD3, 
																    0x65, 0x08
																   };
		
	
	static {
        try {
        	// A policy without a key size limit reports Integer.MAX_VALUE, so any other value
        	// means limited. If this call throws, the loop is skipped too, leaving the map empty
        	// and the flag false.
        	limitedCiphers = (Cipher.getMaxAllowedKeyLength("DES/ECB/PKCSPadding") != Integer.MAX_VALUE);
        	// Reads allCiphers two entries at a time, the even index as id and the odd as its
        	// length, so 0xDC maps to 128.
        	for (int i = 0; i < allCiphers.length; i+=2)
        		cipherLengthMap.put(allCiphers[i], allCiphers[i+1]);
		} catch (Exception e) {}
	}
	
	public static boolean isLimitedCiphers() {
		return limitedCiphers;
	}
	
	/**
	 * Returns the length recorded in allCiphers for the id: 0x15 gives 256, 0x01 gives 0.
	 */
	public static int getCipherLength(int cipher) {
		return cipherLengthMap.get(cipher);
	}
	
	private static void renderSunProvider() {
		try {
        	// At position 1 SunJCE is consulted first when no provider is named; if it is not
        	// installed nothing changes, and exceptions are ignored.
        	Provider p = Security.getProvider("SunJCE");
        	if (p != null) {
	            Security.removeProvider("SunJCE");
	            Security.insertProviderAt(p, 1);
        	}	
		} catch (Exception e) {}
	}
    
    public static int[] getCiphers(BCHttpsCiphersConstant grade) throws AXSecurityException {
    	// With no grade or NONE, an unlimited policy gets null and a limited one gets the
    	// only128AndWeaker list.
    	if (grade == null || grade == BCHttpsCiphersConstant.NONE) {
    		return isLimitedCiphers() ? only128AndWeaker : null;
    	}
    	// Grades that need keys above 128 bits have no usable ciphers under a limited policy, so
    	// they throw.
    	if (grade == BCHttpsCiphersConstant.DISABLED_128BIT_AND_BELOW) {
    		if (isLimitedCiphers())
    			throw new AXSecurityException("No suitable ciphers: " + grade +" with limited jurisdiction invalid");
    		return onlyStrongerThan128;
    	}
    	if (grade == BCHttpsCiphersConstant.DISABLED_BELOW_128BIT)
    		return isLimitedCiphers() ? only128 : only128AndStronger;
    	if (grade == BCHttpsCiphersConstant.DISABLED_BELOW_256BIT) {
    		if (isLimitedCiphers())
    			throw new AXSecurityException("No suitable ciphers: " + grade +
    											" with limited jurisdiction invalid");
    		return only256andStronger;
    	}
    	// Export grade keeps every id above 40 bits; under a limited policy it keeps only the 64-
    	// to 128-bit ids.
    	if (grade == BCHttpsCiphersConstant.DISABLED_EXPORT)
    		return isLimitedCiphers() ? between128InclAndAboveExport : aboveExport;
    		
    	throw new AXSecurityException("No suitable ciphers found for grade:" + grade);
    }
}
