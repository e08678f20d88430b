/*
 * Lists the compression choices for the SSH FTP client as four singleton constants, with static
 * helpers to list their strings, parse a string back and register each with a configuration schema
 * under the type name SshFtpComprType.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public class BCSSHFTPComprConstant extends BCEnumeration {

	public static final BCSSHFTPComprConstant ANY = new BCSSHFTPComprConstant();
	
	public static final BCSSHFTPComprConstant NONE = new BCSSHFTPComprConstant();
	
	public static final BCSSHFTPComprConstant ZLIB = new BCSSHFTPComprConstant();

	public static final BCSSHFTPComprConstant ZLIBOPENSSH = new BCSSHFTPComprConstant();

	private static final String STYPE = "SshFtpComprType";
	
	private BCSSHFTPComprConstant() {
		super();
	}
	
	
	/**
	 * ANY is both the default and the first entry of getListOfModes.
	 */
	public static String getDefaultAsString() {
		return ANY.toString();
	}
	
	public static String[] getListOfModes() {
		return new String[]{ANY.toString(), NONE.toString(), ZLIB.toString(), ZLIBOPENSSH.toString()};
	}

	/**
	 * Returns null for any string that none of the four constants accepts through cmp.
	 */
	public static BCSSHFTPComprConstant fromString(String string) {
		if (cmp(ANY, string)) return ANY;
		if (cmp(NONE, string)) return NONE;
		if (cmp(ZLIB, string)) return ZLIB;
		if (cmp(ZLIBOPENSSH, string)) return ZLIBOPENSSH;
		// default
		return null;
	}
	
	public static void iniz(IConfigSchema xsd) {
		ANY.set(xsd, STYPE, "CID_ANY");
		NONE.set(xsd, STYPE, "CID_NONE");
		ZLIB.set(xsd, STYPE, "CID_ZLIB");
		ZLIBOPENSSH.set(xsd, STYPE, "CID_ZLIBOPENSSH");
	}

}
