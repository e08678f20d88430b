/*
 * Defines the cipher choices for the SSH FTP client settings as singleton instances of a
 * BCEnumeration subclass, with static helpers to list them, name a default and map a string back
 * to an instance. getListOfModes, fromString and iniz each go through the same eleven constants in
 * the same order, from AES256_CBC down to ARCFOUR128 with ANY last. iniz hands each of them to the
 * inherited set method, together with the shared schema type name and that constant's own id. A
 * cipher has to be added to all three helpers to be listed, parsed and registered.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public class BCSSHFTPCipherConstant extends BCEnumeration {

	public static final BCSSHFTPCipherConstant ANY = new BCSSHFTPCipherConstant();
	
	public static final BCSSHFTPCipherConstant AES128_CBC = new BCSSHFTPCipherConstant();

	public static final BCSSHFTPCipherConstant AES192_CBC = new BCSSHFTPCipherConstant();
	
	public static final BCSSHFTPCipherConstant AES256_CBC = new BCSSHFTPCipherConstant();
	
	public static final BCSSHFTPCipherConstant DES3_CBC = new BCSSHFTPCipherConstant();
	
	public static final BCSSHFTPCipherConstant BLOWFISH_CBC = new BCSSHFTPCipherConstant();

	public static final BCSSHFTPCipherConstant TWOFISH128_CBC = new BCSSHFTPCipherConstant();

	public static final BCSSHFTPCipherConstant TWOFISH192_CBC = new BCSSHFTPCipherConstant();
	
	public static final BCSSHFTPCipherConstant TWOFISH256_CBC = new BCSSHFTPCipherConstant();
	
	public static final BCSSHFTPCipherConstant CAST128_CBC = new BCSSHFTPCipherConstant();
	
	public static final BCSSHFTPCipherConstant ARCFOUR128 = new BCSSHFTPCipherConstant();
	
	public static final BCSSHFTPCipherConstant ARCFOUR256 = new BCSSHFTPCipherConstant();

	private static final String STYPE = "SshFtpCipherType";
	
	/**
	 * Private, so the static fields above are the only instances and callers can compare them with
	 * ==.
	 */
	private BCSSHFTPCipherConstant() {
		super();
	}
	
	
	/**
	 * The default is AES128_CBC, the third entry of getListOfModes rather than the first.
	 */
	public static String getDefaultAsString() {
		return AES128_CBC.toString();
	}
	
	/**
	 * Builds a new array on each call, so a caller may change the result without touching the
	 * constants.
	 */
	public static String[] getListOfModes() {
		return new String[] {
								AES256_CBC.toString(),
								AES192_CBC.toString(),
								AES128_CBC.toString(),
								DES3_CBC.toString(),
								TWOFISH256_CBC.toString(),
								TWOFISH192_CBC.toString(),
								TWOFISH128_CBC.toString(),
								CAST128_CBC.toString(),
								ARCFOUR256.toString(),
								ARCFOUR128.toString(),
								ANY.toString() 
								};
	}

	/**
	 * Tests the candidates in the listed order and returns the first for which the inherited cmp
	 * succeeds; input that none of them accepts gives null, not the default, so callers must
	 * handle a null result.
	 */
	public static BCSSHFTPCipherConstant fromString(String string) {
		if (cmp(AES256_CBC, string)) return AES256_CBC;
		if (cmp(AES192_CBC, string)) return AES192_CBC;
		if (cmp(AES128_CBC, string)) return AES128_CBC;
		if (cmp(DES3_CBC, string)) return DES3_CBC;
		if (cmp(TWOFISH256_CBC, string)) return TWOFISH256_CBC;
		if (cmp(TWOFISH192_CBC, string)) return TWOFISH192_CBC;
		if (cmp(TWOFISH128_CBC, string)) return TWOFISH128_CBC;
		if (cmp(CAST128_CBC, string)) return CAST128_CBC;
		if (cmp(ARCFOUR256, string)) return ARCFOUR256;
		if (cmp(ARCFOUR128, string)) return ARCFOUR128;
		if (cmp(ANY, string)) return ANY;
		// default
		return null;
	}


	public static void iniz(IConfigSchema xsd) {
		AES256_CBC.set(xsd, STYPE, "CID_AES256_CBC");
		AES192_CBC.set(xsd, STYPE, "CID_AES192_CBC");
		AES128_CBC.set(xsd, STYPE, "CID_AES128_CBC");
		DES3_CBC.set(xsd, STYPE, "CID_DES3_CBC");
		TWOFISH256_CBC.set(xsd, STYPE, "CID_TWOFISH256_CBC");
		TWOFISH192_CBC.set(xsd, STYPE, "CID_TWOFISH192_CBC");
		TWOFISH128_CBC.set(xsd, STYPE, "CID_TWOFISH128_CBC");
		CAST128_CBC.set(xsd, STYPE, "CID_CAST128_CBC");
		ARCFOUR256.set(xsd, STYPE, "CID_ARCFOUR256");
		ARCFOUR128.set(xsd, STYPE, "CID_ARCFOUR128");
		ANY.set(xsd, STYPE, "CID_ANY");
	}
}
