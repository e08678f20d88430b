/*
 * Lists the digest choices for the SSH FTP client, HMAC_SHA1, HMAC_MD5, HMAC_RIPEMD160 and ANY, as
 * singleton constants. The list, the parser and iniz go through them in that order. iniz registers
 * each of them with a schema under SshFtpDigestType, giving each its own id.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public class BCSSHFTPDigestConstant extends BCEnumeration {

	public static final BCSSHFTPDigestConstant ANY = new BCSSHFTPDigestConstant();
	
	public static final BCSSHFTPDigestConstant HMAC_SHA1 = new BCSSHFTPDigestConstant();

	public static final BCSSHFTPDigestConstant HMAC_MD5 = new BCSSHFTPDigestConstant();
	
	public static final BCSSHFTPDigestConstant HMAC_RIPEMD160 = new BCSSHFTPDigestConstant();

	private static final String STYPE = "SshFtpDigestType";
	
	private BCSSHFTPDigestConstant() {
		super();
	}
	
	
	/**
	 * HMAC_SHA1 is both the default and the first listed entry.
	 */
	public static String getDefaultAsString() {
		return HMAC_SHA1.toString();
	}
	
	public static String[] getListOfModes() {
		return new String[] { 
								HMAC_SHA1.toString(),
								HMAC_MD5.toString(),
								HMAC_RIPEMD160.toString(),
								ANY.toString() 
						    	};
	}

	/**
	 * The first match in listed order wins, and input that no constant accepts gives null.
	 */
	public static BCSSHFTPDigestConstant fromString(String string) {
		if (cmp(HMAC_SHA1, string)) return HMAC_SHA1;
		if (cmp(HMAC_MD5, string)) return HMAC_MD5;
		if (cmp(HMAC_RIPEMD160, string)) return HMAC_RIPEMD160;
		if (cmp(ANY, string)) return ANY;
		// default
		return null;
	}


	public static void iniz(IConfigSchema xsd) {
		HMAC_SHA1.set(xsd, STYPE, "CID_HMAC_SHA1");
		HMAC_MD5.set(xsd, STYPE, "CID_HMAC_MD5");
		HMAC_RIPEMD160.set(xsd, STYPE, "CID_HMAC_RIPEMD160");
		ANY.set(xsd, STYPE, "CID_ANY");
	}

}
