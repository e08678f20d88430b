/*
 * Defines the cipher choices for the SSH FTP daemon settings as singleton constants of a
 * BCEnumeration subclass. getListOfModes, fromString and iniz each go through AES256_CBC,
 * AES192_CBC, AES128_CBC, DES3_CBC, BLOWFISH_CBC and then ALL, in that order. iniz passes each of
 * these to the inherited set with the type name SshFtpDaemonCipherType and a per-constant id.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public class BCSSHFTPDaemonCipherConstant extends BCEnumeration {

	public static final BCSSHFTPDaemonCipherConstant ALL = new BCSSHFTPDaemonCipherConstant();
	
	public static final BCSSHFTPDaemonCipherConstant AES128_CBC = new BCSSHFTPDaemonCipherConstant();

	public static final BCSSHFTPDaemonCipherConstant AES192_CBC = new BCSSHFTPDaemonCipherConstant();
	
	public static final BCSSHFTPDaemonCipherConstant AES256_CBC = new BCSSHFTPDaemonCipherConstant();
	
	public static final BCSSHFTPDaemonCipherConstant DES3_CBC = new BCSSHFTPDaemonCipherConstant();
	
	public static final BCSSHFTPDaemonCipherConstant BLOWFISH_CBC = new BCSSHFTPDaemonCipherConstant();

	private static final String STYPE = "SshFtpDaemonCipherType";
	
	private BCSSHFTPDaemonCipherConstant() {
		super();
	}
	
	
	/**
	 * The default is AES128_CBC, third in the listed order, not the first entry.
	 */
	public static String getDefaultAsString() {
		return AES128_CBC.toString();
	}
	
	public static String[] getListOfModes() {
		return new String[] {
								AES256_CBC.toString(),
								AES192_CBC.toString(),
								AES128_CBC.toString(),
								DES3_CBC.toString(),
								BLOWFISH_CBC.toString(),
								ALL.toString() 
								};
	}

	/**
	 * The first constant in listed order that cmp accepts wins, and null comes back when nothing
	 * matches.
	 */
	public static BCSSHFTPDaemonCipherConstant fromString(String string) {
		if (cmp(AES256_CBC, string)) return AES256_CBC;
		if (cmp(AES192_CBC, string)) return AES192_CBC;
		if (cmp(AES128_CBC, string)) return AES128_CBC;
		if (cmp(DES3_CBC, string)) return DES3_CBC;
		if (cmp(BLOWFISH_CBC, string)) return BLOWFISH_CBC;
		if (cmp(ALL, string)) return ALL;
		// default
		return null;
	}


	public static void iniz(IConfigSchema xsd) {
		AES256_CBC.set(xsd, STYPE, "CID_AES256_CBC");
		AES192_CBC.set(xsd, STYPE, "CID_AES192_CBC");
		AES128_CBC.set(xsd, STYPE, "CID_AES128_CBC");
		DES3_CBC.set(xsd, STYPE, "CID_DES3_CBC");
		BLOWFISH_CBC.set(xsd, STYPE, "CID_BLOWFISH_CBC");
		ALL.set(xsd, STYPE, "CID_ALL");
	}
}
