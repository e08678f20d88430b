/*
 * Lists the daemon's compression choices ALL, NONE and ZLIB as singletons, with helpers to list
 * them, parse a string back to one and register each with a configuration schema under
 * SshFtpDaemonComprType.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public class BCSSHFTPDaemonComprConstant extends BCEnumeration {

	public static final BCSSHFTPDaemonComprConstant ALL = new BCSSHFTPDaemonComprConstant();
	
	public static final BCSSHFTPDaemonComprConstant NONE = new BCSSHFTPDaemonComprConstant();
	
	public static final BCSSHFTPDaemonComprConstant ZLIB = new BCSSHFTPDaemonComprConstant();

	private static final String STYPE = "SshFtpDaemonComprType";
	
	private BCSSHFTPDaemonComprConstant() {
		super();
	}
	
	
	/**
	 * ALL is both the default and the first entry of getListOfModes.
	 */
	public static String getDefaultAsString() {
		return ALL.toString();
	}
	
	public static String[] getListOfModes() {
		return new String[]{ALL.toString(), NONE.toString(), ZLIB.toString()};
	}

	/**
	 * Yields null when the string matches none of the three constants.
	 */
	public static BCSSHFTPDaemonComprConstant fromString(String string) {
		if (cmp(ALL, string)) return ALL;
		if (cmp(NONE, string)) return NONE;
		if (cmp(ZLIB, string)) return ZLIB;
		// default
		return null;
	}

	
	public static void iniz(IConfigSchema xsd) {
		ALL.set(xsd, STYPE, "CID_ALL");
		NONE.set(xsd, STYPE, "CID_NONE");
		ZLIB.set(xsd, STYPE, "CID_ZLIB");
	}

}
