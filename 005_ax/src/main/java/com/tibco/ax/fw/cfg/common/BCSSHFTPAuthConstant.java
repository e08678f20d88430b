package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * Enumeration of possible authentication types for an SSHFTP connection
 */
public class BCSSHFTPAuthConstant extends BCEnumeration {
	/** Constant for password auth **/
	public static final BCSSHFTPAuthConstant PWD = new BCSSHFTPAuthConstant();

	/** Constant for publickey auth **/
	public static final BCSSHFTPAuthConstant PUBLICKEY = new BCSSHFTPAuthConstant();

	/** Constant for password + publickey auth **/
	public static final BCSSHFTPAuthConstant PWD_PUBLICKEY = new BCSSHFTPAuthConstant();

	private static final String STYPE = "SshFtpAuthModeType";

	/**
	 * @return the default type
	 */
	public static String getDefaultAsString() {
		// PWD_PUBLICKEY is the default, although it comes last in getListOfModes.
		return PWD_PUBLICKEY.toString();
	}

	/**
	 * @return the list of modes as strings
	 */
	public static String[] getListOfModes() {
		return new String[] { PWD.toString(), PUBLICKEY.toString(),
				PWD_PUBLICKEY.toString() };
	}

	/**
	 * @param me
	 * @return the constant object if valid or null if not valid
	 */
	public static BCSSHFTPAuthConstant fromString(String me) {
		// Unknown strings yield null rather than the default.
		if (cmp(PWD, me)) {
			return PWD;
		} else if (cmp(PUBLICKEY, me)) {
			return PUBLICKEY;
		} else if (cmp(PWD_PUBLICKEY, me)) {
			return PWD_PUBLICKEY;
		} else {
			return null;
		}
	}

	/**
	 * "CID_PWD" is also used by BCPropertyDataType.PASSWORD; only the schema type passed with it
	 * differs.
	 */
	public static void iniz(IConfigSchema x) {
		PWD.set(x, STYPE, "CID_PWD");
		PUBLICKEY.set(x, STYPE, "CID_PUBLICKEY");
		PWD_PUBLICKEY.set(x, STYPE, "CID_PWDPUBLICKEY");
	}

	private BCSSHFTPAuthConstant() {
		super();
	}
}
