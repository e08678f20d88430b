/*
 * Static helpers for repository master-secret mode, SSL factory setup and cipher selection.
 * setMasterSecret and resetMasterSecret update the key store, then the system store, then the hint
 * on the locked server info. getSSLFactory caches one SslFactoryWrapper in a volatile static, so
 * later calls return it whatever vendor they pass. A static initializer sets limitedCiphers and
 * cipherLengthMap once, and getCiphers picks a fixed cipher id array from the grade and that flag.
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
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;

public class Utils {

	/**
	 * Runs even when master mode is already on, which replaces the secret; unlike
	 * resetMasterSecret it leaves the caller's masterpwd array unchanged.
	 */
	public static void setMasterSecret(IRepository repo, char[] masterpwd)
			throws AXSecurityException {
		if (repo == null || masterpwd == null) {
			throw new AXSecurityException(
					"Invalid parameters for activating master secret.");
		}
		BCTrace trace = TracerFactory.getTracer();
		ISystemStore ss = repo.getSystemStore();
		IServerInfo si = ss.getServerInfo();
		if (trace.isDebug()) {
			trace.debug("Switching to Master Security Mode...");
		}
		if (si.getBcProperties().isMasterSecret()) {
			trace
					.debug("Confiuration Store Master Security Mode is already activated, reactivating with new secret...");
		}
		repo.getKeyStore().setMasterSecret(masterpwd);
		repo.getSystemStore().setMasterSecret(masterpwd);
		// lock the server info for editing before storing the new hint
		si = (IServerInfo) ss.lockForEdit(si);
		// The hint is 26 characters, two blocks of 10 random chars each wrapped in "##"
		// (2+10+2+10+2), and it is stored encoded by MiscUtil.doSecret keyed with masterpwd's
		// UTF-8 bytes.
		String hint = "##" + new String(Utils.getRndChars(10)) + "##"
				+ new String(Utils.getRndChars(10)) + "##";
		si.getBcProperties().setMasterSecretHint(
				MiscUtil.doSecret(hint, Utils.getk(masterpwd)));
		if (trace.isDebug()) {
			trace
					.debug("Configuration Store Master Security Mode activated successfully.");
		}
	}

	/**
	 * Returns early, without touching the stores or masterpwd, when master mode is off; otherwise
	 * it also zeroes every char of masterpwd, so the caller must not reuse that array.
	 */
	public static void resetMasterSecret(IRepository repo, char[] masterpwd)
			throws AXSecurityException {
		if (repo == null) {
			throw new AXSecurityException(
					"Invalid parameters for deactivating Master Security Mode.");
		}
		BCTrace trace = TracerFactory.getTracer();
		ISystemStore ss = repo.getSystemStore();
		IServerInfo si = ss.getServerInfo();
		if (!si.getBcProperties().isMasterSecret()) {
			trace
					.debug("Configuration Store is not in Master Security Mode, no need to reset...");
			return;
		}
		if (trace.isDebug()) {
			trace.debug("Resetting Master Security Mode...");
		}
		repo.getKeyStore().resetMasterSecret(masterpwd);
		repo.getSystemStore().resetMasterSecret(masterpwd);
		// lock the server info for editing before clearing the hint
		si = (IServerInfo) ss.lockForEdit(si);
		si.getBcProperties().setMasterSecretHint(null);
		clear(masterpwd);
		if (trace.isDebug()) {
			trace
					.debug("Configuration Store Master Security Mode deactivated successfully.");
		}
	}

	private static void clear(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] = 0;
		}
	}

	/**
	 * high becomes 123 because nextInt's bound is exclusive: nextInt(75) gives 0..74, plus 48
	 * gives '0' (48) to 'z' (122) inclusive, which also takes in the punctuation between digits
	 * and letters.
	 */
	public static char[] getRndChars(int length) {
		byte low = (byte) (new Character('0')).charValue();
		byte high = (byte) (new Character('z')).charValue();
		high++;
		char[] chars = new char[length];
		long s = 0;
		Runtime runtime = Runtime.getRuntime();

		long freeMem = runtime.freeMemory();
		long maxMem = runtime.maxMemory();
		long totalMem = runtime.totalMemory();
		long nano = System.nanoTime();
		// Packs the low 16 bits of free, max and total memory and of nanoTime into one seed; after
		// the three shifts freeMem ends in bits 48-63 and nano in bits 0-15.
		s ^= freeMem & (long) 0x0000FFFFL;
		s = s << 16;
		s ^= maxMem & (long) 0x0000FFFFL;
		s = s << 16;
		s ^= totalMem & (long) 0x0000FFFFL;
		s = s << 16;
		s ^= nano & (long) 0x0000FFFFL;
		Random rnd = new Random(s);
		for (int i = 0; i < length; i++) {
			chars[i] = (char) ((rnd.nextInt(high - low) + low));
		}
		return chars;
	}

	/**
	 * Returns null instead of throwing if encoding fails, including for a null key, since new
	 * String on a null array throws NullPointerException inside the try.
	 */
	public static byte[] getk(final char[] key) {
		try {
			return (new String(key)).getBytes("UTF-8");
		} catch (Exception e) {
		}
		return null;
	}

	public static IToken readGsToken(byte[] tknBlob) throws AXSecurityException {
		return new TokenImpl(tknBlob);
	}

	private volatile static SslFactoryWrapper sfw = null;

	public static SslFactoryWrapper getSSLFactory() throws B2BException {
		return getSSLFactory(null);
	}

	/**
	 * vendorPref is matched case-insensitively: SUN becomes "j2se", IBM stays "ibm", and both
	 * first move SunJCE to the front of the providers; anything else throws. A
	 * TIBCO_SECURITY_VENDOR property of "bcfips" then overrides the name, but only after that
	 * check passes.
	 */
	public static SslFactoryWrapper getSSLFactory(String vendorPref)
			throws B2BException {
		if (sfw != null)
			return sfw;
		if (vendorPref == null)
			throw new B2BException("Empty SSL security vendor not allowed");
		vendorPref = vendorPref.toUpperCase();
		if ("SUN".equals(vendorPref)) {
			vendorPref = "j2se";
			renderSunProvider();
		} else if ("IBM".equals(vendorPref)) {
			vendorPref = "ibm";
			renderSunProvider();
		} else {
			// currently only support SUN and IBM JVM
			throw new B2BException("Invalid SSL Security Vendor: "
					+ vendorPref);
		}
		if ("bcfips".equalsIgnoreCase(System
				.getProperty("TIBCO_SECURITY_VENDOR"))) {
			vendorPref = "bcfips";
		}
		try {
			// initialize SSLFactory for the chosen vendor
			SSLFactory.init(vendorPref);
			return sfw = new SslFactoryWrapper(SSLFactory.getInstance(),
					vendorPref);
		} catch (Throwable e) {
			BCTrace trace = TracerFactory.getTracer();
			if (trace.isError()) {
				trace.error(e);
			}
			throw new B2BException("Cannot create socket factory with vendor "
					+ vendorPref + ": " + e.getMessage());
		}
	}

	/**
	 * getMaxAllowedKeyLength returns Integer.MAX_VALUE only under an unlimited JCE policy, so true
	 * means key lengths are capped.
	 */
	private static boolean limitedCiphers = false;
	private static Map<Integer, Integer> cipherLengthMap = new HashMap<Integer, Integer>();

	/**
	 * Supported ciphers and their bit lengths, as pairs
	 */
	private static final int[] allCiphers = new int[] { 221, 256, 220, 128,
			212, 168, 211, 64, 210, 40, 121, 256, 120, 128, 102, 168, 101, 64,
			100, 40, 21, 256, 20, 128, 9, 168, 8, 64, 7, 40, 6, 40, 5, 128, 4,
			128, 3, 40, 2, 0, 1, 0, 157, 256, 156, 128, 61, 256, 60, 128 };

	/**
	 * Each array holds allCiphers ids chosen by their paired length; this one drops the 40- and
	 * 0-bit ids. getCiphers hands these shared arrays out directly, so callers must not change
	 * them.
	 */
	public static final int[] aboveExport = new int[] { 221, 220, 212, 211,
			121, 120, 102, 101, 21, 20, 9, 8, 5, 4, 157, 61, 156, 60 };
	public static final int[] only256andStronger = new int[] { 221, 121, 21,
			157, 61 };
	public static final int[] onlyStrongerThan128 = new int[] { 221, 212, 121,
			102, 21, 9, 157, 61 };
	public static final int[] only128AndStronger = new int[] { 221, 212, 121,
			102, 21, 9, 220, 120, 20, 5, 4, 157, 61, 156, 60 };
	/**
	 * Ciphers whose length is exactly 128
	 */
	public static final int[] only128 = new int[] { 20, 5, 4, 220, 120, 156,
			60 };
	public static final int[] only128AndWeaker = new int[] { 20, 5, 4, 220,
			120, 211, 210, 101, 100, 8, 7, 6, 3, 2, 1, 156, 60 };
	/**
	 * Ids of 64 to 128 bits: only128 plus the 64-bit ids 211, 101 and 8.
	 */
	public static final int[] between128InclAndAboveExport = new int[] { 20,
			5, 4, 220, 120, 211, 101, 8, 156, 60 };

	static {
		try {
			// Both steps share one try, so if the length check throws, limitedCiphers stays false
			// and cipherLengthMap stays empty.
			limitedCiphers = Cipher.getMaxAllowedKeyLength("DES/ECB/PKCSPadding") != Integer.MAX_VALUE;
			// Walks id/length pairs, e.g. 221 -> 256 first and 60 -> 128 last.
			for (int idx = 0; idx < allCiphers.length; idx += 2) {
				cipherLengthMap.put(allCiphers[idx], allCiphers[idx + 1]);
			}
		} catch (Exception e) {
			// ignored.
		}
	}

	public static boolean isLimitedCiphers() {
		return limitedCiphers;
	}

	/**
	 * Unboxing the lookup throws NullPointerException for an id not in the map; ids 2 and 1 map to
	 * 0 and return 0.
	 */
	public static int getCipherLength(int cipher) {
		return cipherLengthMap.get(Integer.valueOf(cipher));
	}

	/**
	 * SunJCE is removed first because insertProviderAt returns -1 and does nothing for a provider
	 * already installed; position 1 is the most preferred. Exceptions are swallowed.
	 */
	private static void renderSunProvider() {
		// move the SunJCE provider to the top of the provider list
		try {
			Provider sunjce = Security.getProvider("SunJCE");
			if (sunjce != null) {
				Security.removeProvider("SunJCE");
				Security.insertProviderAt(sunjce, 1);
			}
		} catch (Exception e) {
			// ignored.
		}
	}

	/**
	 * 
	 * @param grade
	 * @return a set of ciphers (given by SSLFactory) excluding disabled ciphers
	 *         from given cipher grade
	 */
	public static int[] getCiphers(BCHttpsCiphersConstant grade)
			throws AXSecurityException {
		// Null or NONE returns null, leaving the socket factory default, unless ciphers are
		// limited. Grades needing more than 128 bits throw when limited, while
		// DISABLED_BELOW_128BIT, for example, gives only128 when limited and only128AndStronger
		// otherwise.
		if (grade == null || grade == BCHttpsCiphersConstant.NONE) {
			// not specified, return null to use the socket factory default
			if (isLimitedCiphers()) {
				return only128AndWeaker;
			} else {
				return null;
			}
		} else if (grade == BCHttpsCiphersConstant.DISABLED_128BIT_AND_BELOW) {
			if (isLimitedCiphers()) {
				throw new AXSecurityException(
						"No suitable ciphers: " + grade
								+ " with limited jurisdiction invalid");
			} else {
				return onlyStrongerThan128;
			}
		} else if (grade == BCHttpsCiphersConstant.DISABLED_BELOW_128BIT) {
			if (isLimitedCiphers()) {
				return only128;
			} else {
				return only128AndStronger;
			}
		} else if (grade == BCHttpsCiphersConstant.DISABLED_BELOW_256BIT) {
			if (isLimitedCiphers()) {
				throw new AXSecurityException(
						"No suitable ciphers: " + grade
								+ " with limited jurisdiction invalid");
			} else {
				return only256andStronger;
			}
		} else if (grade == BCHttpsCiphersConstant.DISABLED_EXPORT) {
			if (isLimitedCiphers()) {
				return between128InclAndAboveExport;
			} else {
				return aboveExport;
			}
		} else {
			throw new AXSecurityException(
					"No suitable ciphers found for grade:" + grade);
		}
	}
}
