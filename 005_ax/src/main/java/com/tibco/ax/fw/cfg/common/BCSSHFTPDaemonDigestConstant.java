/*
 * Lists the digest choices for the SSH FTP daemon, HMAC_SHA1, HMAC_MD5 and ALL, as singletons,
 * with helpers to list them, parse a string back and register each with a configuration schema.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public class BCSSHFTPDaemonDigestConstant extends BCEnumeration {

	public static final BCSSHFTPDaemonDigestConstant ALL = new BCSSHFTPDaemonDigestConstant();
	
	public static final BCSSHFTPDaemonDigestConstant HMAC_SHA1 = new BCSSHFTPDaemonDigestConstant();

	public static final BCSSHFTPDaemonDigestConstant HMAC_MD5 = new BCSSHFTPDaemonDigestConstant();

	private static final String STYPE = "SshFtpDigestType";
	
	private BCSSHFTPDaemonDigestConstant() {
		super();
	}
	
	
	/**
	 * HMAC_SHA1 is the default and also the first entry of the list.
	 */
	public static String getDefaultAsString() {
		return HMAC_SHA1.toString();
	}
	
	public static String[] getListOfModes() {
		return new String[] { 
								HMAC_SHA1.toString(),
								HMAC_MD5.toString(),
								ALL.toString() 
						    	};
	}

	/**
	 * Checks in listed order with ALL last, and returns null when no constant matches.
	 */
	public static BCSSHFTPDaemonDigestConstant fromString(String string) {
		if (cmp(HMAC_SHA1, string)) return HMAC_SHA1;
		if (cmp(HMAC_MD5, string)) return HMAC_MD5;
		if (cmp(ALL, string)) return ALL;
		// default
		return null;
	}

	public static void iniz(IConfigSchema xsd) {
		HMAC_SHA1.set(xsd, STYPE, "CID_HMAC_SHA1");
		HMAC_MD5.set(xsd, STYPE, "CID_HMAC_MD5");
		ALL.set(xsd, STYPE, "CID_ALL");
	}

}
