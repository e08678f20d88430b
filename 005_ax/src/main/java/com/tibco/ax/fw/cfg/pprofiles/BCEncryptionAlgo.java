/*
 * Enumeration of eight encryption algorithms that shares the BCSecurityAlgo base with the signing
 * set. iniz binds every constant to the schema type STYPE with its own identifier. fromString
 * turns a stored string back into a constant, and toSMIMEConstant turns a constant into an integer
 * code.
 */
package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

final public class BCEncryptionAlgo extends BCSecurityAlgo {

	public static final BCEncryptionAlgo DES3 = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo RC2_128 = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo RC2_40 = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo AES_128 = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo AES_192 = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo AES_256 = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo CAST5 = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo BLOWFISH = new BCEncryptionAlgo();
	
	private static final String STYPE = "EncryptionAlgoType";

	public static String[] getListOfAlgorithms() {
		// This order puts RC2_40 before RC2_128, unlike the field declarations; a fresh array is
		// returned on each call.
		String[] algorithms = { DES3.toString(),
				RC2_40.toString(),
				RC2_128.toString(),
				AES_128.toString(),
				AES_192.toString(),
				AES_256.toString(),
				CAST5.toString(),
				BLOWFISH.toString(),
		};
		return algorithms;
	}

	// Maps the algorithm to its numeric S/MIME CMS type code
	public static int toSMIMEConstant(BCEncryptionAlgo ea) {
		// Matching works on the string form rather than on identity, so ea must be non-null. For
		// example, AES_192 fails the first four tests, matches the fifth and yields 32, while a
		// value matching no test falls to the final branch and yields 2, the same code as RC2_128.
		String s = ea.toString();
		if(cmp(DES3, s)) {
			return 21;
		}else if(cmp(RC2_128, s)) {
			return 2;
		}else if(cmp(RC2_40, s)) {
			return 1;
		}else if(cmp(AES_128, s)) {
			return 30;
		}else if(cmp(AES_192, s)) {
			return 32;
		}else if(cmp(AES_256, s)) {
			return 34;
		}else if(cmp(CAST5, s)) {
			return 34;
		}else if(cmp(BLOWFISH, s)) {
			return 34;
		}else {
			return 2;
		}
	}

	/**
	 * Returns the first constant whose cmp test matches, or null when none does.
	 */
	public static BCEncryptionAlgo fromString(String s) {
		if(cmp(DES3, s)) return DES3;
		if(cmp(RC2_128, s)) return RC2_128;
		if(cmp(RC2_40, s)) return RC2_40;
		if(cmp(AES_128, s)) return AES_128;
		if(cmp(AES_192, s)) return AES_192;
		if(cmp(AES_256, s)) return AES_256;
		if(cmp(CAST5, s)) return CAST5;
		if(cmp(BLOWFISH, s)) return BLOWFISH;
		return null;
	}
	public static void iniz(IConfigSchema xsd) {
		DES3.set(xsd, STYPE, "CID_DES3");
		RC2_40.set(xsd, STYPE, "CID_R40");
		RC2_128.set(xsd, STYPE, "CID_R128");
		AES_128.set(xsd, STYPE, "CID_A128");
		AES_192.set(xsd, STYPE, "CID_A192");
		AES_256.set(xsd, STYPE, "CID_A256");
		CAST5.set(xsd, STYPE, "CID_CAST5");
		BLOWFISH.set(xsd, STYPE, "CID_BLOWFISH");
	}

	private BCEncryptionAlgo() {
	}
}
