/*
 * Lists the key exchange choices for the SSH FTP daemon as singletons: the Diffie-Hellman group
 * exchange and group1 variants, then ALL. Listing, parsing and schema registration all visit them
 * in that order, and iniz registers each under SshFtpDaemonKexType with its own id.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public class BCSSHFTPDaemonKexConstant extends BCEnumeration {

	public static final BCSSHFTPDaemonKexConstant ALL = new BCSSHFTPDaemonKexConstant();
	
	public static final BCSSHFTPDaemonKexConstant DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1 = new BCSSHFTPDaemonKexConstant();

	public static final BCSSHFTPDaemonKexConstant DIFFIE_HELLMAN_GROUP1_SHA1 = new BCSSHFTPDaemonKexConstant();

	private static final String STYPE = "SshFtpDaemonKexType";
	
	private BCSSHFTPDaemonKexConstant() {
		super();
	}
	
	
	/**
	 * The default is the group1 variant, which is the second entry of getListOfModes, not the
	 * first.
	 */
	public static String getDefaultAsString() {
		return DIFFIE_HELLMAN_GROUP1_SHA1.toString();
	}
	
	public static String[] getListOfModes() {
		return new String[] {
								DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1.toString(),
								DIFFIE_HELLMAN_GROUP1_SHA1.toString(),
								ALL.toString() 
								};
	}

	/**
	 * Returns null when the string matches none of the three constants.
	 */
	public static BCSSHFTPDaemonKexConstant fromString(String string) {
		if (cmp(DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1, string)) return DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1;
		if (cmp(DIFFIE_HELLMAN_GROUP1_SHA1, string)) return DIFFIE_HELLMAN_GROUP1_SHA1;
		if (cmp(ALL, string)) return ALL;
		// default
		return null;
	}

	public static void iniz(IConfigSchema xsd) {
		DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1.set(xsd, STYPE, "CID_KEX_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1");
		DIFFIE_HELLMAN_GROUP1_SHA1.set(xsd, STYPE, "CID_KEX_DIFFIE_HELLMAN_GROUP1_SHA1");
		ALL.set(xsd, STYPE, "CID_ALL");
	}

}
