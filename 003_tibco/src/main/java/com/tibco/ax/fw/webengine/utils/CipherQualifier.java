/*
 * Filters TLS/SSL cipher suite names against a strength category by looking each name up in a
 * fixed table of suites and their key sizes in bits. A static block copies the ALLCIPHERS table
 * into a name-keyed map when the class loads, and isQualified consults that map, so any name
 * absent from the table is rejected. Both getQualified variants run isQualified on each cipher:
 * one filters a list the caller supplies, and the other walks the whole table and can also cap key
 * size at 128 bits. Results keep the order of the source array.
 */
package com.tibco.ax.fw.webengine.utils;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.crypto.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CipherQualifier {

	/**
	 * Index from name to descriptor, filled once from ALLCIPHERS by the static block and only read
	 * afterwards, so lookups are exact, case-sensitive name matches.
	 */
	private static Map<String, CipherDesc> cipherMap = new HashMap<String, CipherDesc>();

	/**
	 * Pairs a suite name with its key size in bits; size 0 marks suites without an encryption key,
	 * which each of the four DISABLED categories in isQualified rejects.
	 */
	private static class CipherDesc {
		private String name;
		private int keySize;

		private CipherDesc(String name, int keySize) {
			this.name = name;
			this.keySize = keySize;
		}

		private String getName() {
			return name;
		}

		private int getKeySize() {
			return keySize;
		}
	}

	/**
	 * Keeps the entries of ciphers that pass isQualified for cat, in input order; names missing
	 * from the table are dropped, and ciphers must not be null. Unlike the static overloads this
	 * is an instance method, though it reads no instance state.
	 */
	public String[] getQualified(String[] ciphers,
			BCHttpsCiphersConstant cat) {
		List<String> list = new Vector<String>();
		for(String c : ciphers) {
			if(isQualified(c, cat))
				list.add(c);
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Same as getQualified(grade, false): every table suite qualifying for grade, without the
	 * extra 128-bit cap.
	 */
	public static String[] getQualified(BCHttpsCiphersConstant grade) {
		return getQualified(grade, false);
	}

	/**
	 * Walks ALLCIPHERS in table order. When limited is true, suites above 128 bits are dropped
	 * whatever the grade, e.g. TLS_RSA_WITH_AES_256_CBC_SHA (256) is excluded even under NONE
	 * while TLS_RSA_WITH_AES_128_CBC_SHA (128) can stay.
	 */
	public static String[] getQualified(BCHttpsCiphersConstant grade, boolean limited) {
		List<String> list = new LinkedList<String>();
		for(CipherDesc cd : ALLCIPHERS) {
			if(isQualified(cd.getName(), grade)) {
				if(!limited || cd.getKeySize() <= 128) {
					list.add(cd.getName());
				}
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Unknown names return false. A null or NONE category applies only the global limit from
	 * Utils.isLimitedCiphers(); otherwise the checks below run in turn and the first matching
	 * restriction rejects the cipher. Example: under DISABLED_BELOW_128BIT,
	 * SSL_RSA_WITH_DES_CBC_SHA (56) fails because 56 < 128, whereas TLS_RSA_WITH_AES_128_CBC_SHA
	 * (128) passes and then clears the limit check because 128 is not above 128.
	 */
	static boolean isQualified(String cipher,
			BCHttpsCiphersConstant cat) {
		CipherDesc cd = cipherMap.get(cipher);
		if(cd == null)
			return false;

		if((cat == null) || (cat == BCHttpsCiphersConstant.NONE)) {
			// Under NONE a suite is rejected only when the limited-cipher setting is on and its
			// key exceeds 128 bits; 0-bit suites pass.
			return !(Utils.isLimitedCiphers() && (cd.getKeySize()>128));
		}

		// Check if the cipher's EXPORT property is qualified by
		// user selection (ciphers with key size <= 128 bit).
		if((cat == BCHttpsCiphersConstant.DISABLED_128BIT_AND_BELOW) &&
				(cd.getKeySize() <= 128))
			return false;

		// Check if the cipher's EXPORT property is qualified by
		// user selection (ciphers with key size < 128 bit).
		if((cat == BCHttpsCiphersConstant.DISABLED_BELOW_128BIT) &&
				(cd.getKeySize() < 128))
			return false;

		// Check if the cipher's EXPORT property is qualified by
		// user selection (ciphers with key size < 256 bit).
		if((cat == BCHttpsCiphersConstant.DISABLED_BELOW_256BIT) &&
				(cd.getKeySize() < 256))
			return false;

		// Check if the cipher's EXPORT property is qualified by one of
		// the restrictive categories.
		if((cat == BCHttpsCiphersConstant.DISABLED_EXPORT) &&
				(cd.getKeySize() <= 40))
			return false;

		// Check if limited cipher feature is enabled.
		if(Utils.isLimitedCiphers() && (cd.getKeySize() > 128))
			return false;

		// No restrictive categories matched then the cipher is qualified.
		return true;
	}

	/**
	 * Master list of known suites with key sizes in bits; its order is the order
	 * getQualified(grade) returns, and it must stay declared before the static block that indexes
	 * it.
	 */
	private static final CipherDesc ALLCIPHERS[] = {
		new CipherDesc("SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA", 168),
		new CipherDesc("SSL_DH_DSS_WITH_DES_CBC_SHA", 56),
		new CipherDesc("SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA", 40),
		new CipherDesc("SSL_DH_RSA_WITH_DES_CBC_SHA", 56),
		new CipherDesc("SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA", 168),
		new CipherDesc("SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA", 40),
		new CipherDesc("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 128),
		new CipherDesc("TLS_DHE_DSS_WITH_AES_192_CBC_SHA", 192),
		new CipherDesc("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 256),
		new CipherDesc("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 168),
		new CipherDesc("SSL_DHE_DSS_WITH_DES_CBC_SHA", 56),
		new CipherDesc("SSL_DHE_DSS_WITH_RC4_128_SHA", 128),
		new CipherDesc("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 40),
		new CipherDesc("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 128),
		new CipherDesc("TLS_DHE_RSA_WITH_AES_192_CBC_SHA", 192),
		new CipherDesc("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 256),
		new CipherDesc("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 168),
		new CipherDesc("SSL_DHE_RSA_WITH_DES_CBC_SHA", 56),
		new CipherDesc("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 40),
		new CipherDesc("SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA", 56),

		new CipherDesc("SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA", 56),

		new CipherDesc("TLS_DH_anon_WITH_AES_128_CBC_SHA", 128),
		new CipherDesc("TLS_DH_anon_WITH_AES_192_CBC_SHA", 192),
		new CipherDesc("TLS_DH_anon_WITH_AES_256_CBC_SHA", 256),

		new CipherDesc("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", 168),
		new CipherDesc("SSL_DH_anon_WITH_DES_CBC_SHA", 56),
		new CipherDesc("SSL_DH_anon_WITH_RC4_128_MD5", 128),
		new CipherDesc("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 40),
		new CipherDesc("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", 40),
		new CipherDesc("SSL_FORTEZZA_DMS_WITH_NULL_SHA", 0),
		new CipherDesc("SSL_FORTEZZA_DMS_WITH_FORTEZZA_CBC_SHA", 80),
		new CipherDesc("TLS_RSA_WITH_AES_128_CBC_SHA", 128),
		new CipherDesc("TLS_RSA_WITH_AES_192_CBC_SHA", 192),
		new CipherDesc("TLS_RSA_WITH_AES_256_CBC_SHA", 256),
		new CipherDesc("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 168),

		new CipherDesc("SSL_RSA_WITH_DES_CBC_SHA", 56),
		new CipherDesc("SSL_RSA_WITH_IDEA_CBC_SHA", 128),

		new CipherDesc("SSL_RSA_WITH_RC4_128_MD5", 128),
		new CipherDesc("SSL_RSA_WITH_RC4_128_SHA", 128),
		// This ciphersuite has no key, just has MAC.
		new CipherDesc("SSL_RSA_WITH_NULL_MD5", 0),
		// This ciphersuite has no key, just has SHA.
		new CipherDesc("SSL_RSA_WITH_NULL_SHA", 0),
		new CipherDesc("SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5", 40),
		new CipherDesc("SSL_RSA_EXPORT_WITH_RC4_40_MD5", 40),
		new CipherDesc("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", 40),
		new CipherDesc("SSL_RSA_EXPORT1024_WITH_RC4_56_SHA", 56),
		new CipherDesc("SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA", 56),

		new CipherDesc("SSL_RSA_FIPS_WITH_DES_CBC_SHA", 56),
		new CipherDesc("SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA", 168),
		new CipherDesc("TLS_KRB5_WITH_3DES_EDE_CBC_MD5", 168),
		new CipherDesc("TLS_KRB5_WITH_3DES_EDE_CBC_SHA", 168),
		new CipherDesc("TLS_KRB5_WITH_DES_CBC_MD5", 56),
		new CipherDesc("TLS_KRB5_WITH_DES_CBC_SHA", 56),
		new CipherDesc("TLS_KRB5_WITH_IDEA_CBC_SHA", 128),
		new CipherDesc("TLS_KRB5_WITH_IDEA_CBC_MD5", 128),
		new CipherDesc("TLS_KRB5_WITH_RC4_128_MD5", 128),
		new CipherDesc("TLS_KRB5_WITH_RC4_128_SHA", 128),
		new CipherDesc("TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5", 40),
		new CipherDesc("TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA", 40),
		new CipherDesc("TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA", 40),
		new CipherDesc("TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5", 40),
		new CipherDesc("TLS_KRB5_EXPORT_WITH_RC4_40_MD5", 40),
		new CipherDesc("TLS_KRB5_EXPORT_WITH_RC4_40_SHA", 40),

		new CipherDesc("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 128),
		new CipherDesc("TLS_ECDH_ECDSA_WITH_AES_192_CBC_SHA", 192),
		new CipherDesc("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 256),
		new CipherDesc("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", 168),
		new CipherDesc("TLS_ECDH_ECDSA_WITH_RC4_128_SHA", 128),
		new CipherDesc("TLS_ECDH_ECDSA_WITH_NULL_SHA", 0),
		new CipherDesc("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 128),
		new CipherDesc("TLS_ECDH_RSA_WITH_AES_192_CBC_SHA", 192),
		new CipherDesc("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 256),
		new CipherDesc("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", 168),
		new CipherDesc("TLS_ECDH_RSA_WITH_RC4_128_SHA", 128),
		new CipherDesc("TLS_ECDH_RSA_WITH_NULL_SHA", 0),
		new CipherDesc("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 128),
		new CipherDesc("TLS_ECDHE_ECDSA_WITH_AES_192_CBC_SHA", 192),
		new CipherDesc("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 256),
		new CipherDesc("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 168),
		new CipherDesc("TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", 128),
		new CipherDesc("TLS_ECDHE_ECDSA_WITH_NULL_SHA", 0),
		new CipherDesc("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 128),
		new CipherDesc("TLS_ECDHE_RSA_WITH_AES_192_CBC_SHA", 192),
		new CipherDesc("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 256),
		new CipherDesc("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 168),
		new CipherDesc("TLS_ECDHE_RSA_WITH_RC4_128_SHA", 128),
		new CipherDesc("TLS_ECDHE_RSA_WITH_NULL_SHA", 0),
		new CipherDesc("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 128),
		new CipherDesc("TLS_ECDH_anon_WITH_AES_192_CBC_SHA", 192),
		new CipherDesc("TLS_ECDH_anon_WITH_AES_256_CBC_SHA", 256),
		new CipherDesc("TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", 168),
		new CipherDesc("TLS_ECDH_anon_WITH_RC4_128_SHA", 128),
		new CipherDesc("TLS_ECDH_anon_WITH_NULL_SHA", 0)
	};

	static {
		// Static initializers run in textual order, so this loop sees ALLCIPHERS already built;
		// placing the block above the array would leave the array null when the loop runs.
		for(CipherDesc cd : ALLCIPHERS) {
			cipherMap.put(cd.getName(), cd);
		}
	}
}
