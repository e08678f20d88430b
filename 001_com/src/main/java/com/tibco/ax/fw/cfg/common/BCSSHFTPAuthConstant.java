package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * The class contains the static constant for the SSH authentication scheme used
 * for the file transport (sftp).
 * 
 */
public class BCSSHFTPAuthConstant extends BCEnumeration
{
	// The Constants
	public static final BCSSHFTPAuthConstant PWD = new BCSSHFTPAuthConstant();
	public static final BCSSHFTPAuthConstant KBD_INTERACT = new BCSSHFTPAuthConstant();
	public static final BCSSHFTPAuthConstant PUBLICKEY = new BCSSHFTPAuthConstant();
	public static final BCSSHFTPAuthConstant PWD_PUBLICKEY = new BCSSHFTPAuthConstant();

	// The XML schema type name
	private static final String STYPE = "SshFtpAuthModeType";

	/**
	 * @return the default mode.
	 */
	public static String getDefaultAsString()
	{
		// The default is the combined password and public key mode, not the first constant
		// declared.
		return PWD_PUBLICKEY.toString();
	}

	/**
	 * @return the list of available mode types.
	 */
	public static String[] getListOfModes()
	{
		// A new array is built on every call, so a caller may change it without affecting other
		// callers.
		return new String[] { PWD.toString(), KBD_INTERACT.toString(), PUBLICKEY.toString(),
				PWD_PUBLICKEY.toString() };
	}

	/**
	 * Convert a String to a BCSSHFTPAuthConstant.
	 * 
	 * @param convert
	 *            the string to convert to a BCSSHFTPAuthConstant.
	 * @return if the string matches a constant then the constant is returned; otherwise null.
	 */
	public static BCSSHFTPAuthConstant fromString(String convert)
	{
		// Returns null, not a default, when nothing matches, so callers must check the result.
		// Unlike the cipher, compression and digest lookups, there is no ANY fallback.
		if (cmp(PWD, convert))
			return PWD;
		if (cmp(KBD_INTERACT, convert))
			return KBD_INTERACT;
		if (cmp(PUBLICKEY, convert))
			return PUBLICKEY;
		if (cmp(PWD_PUBLICKEY, convert))
			return PWD_PUBLICKEY;
		return null;
	}

	/**
	 * Initialize the global constants SSHFTPAuthConstant (the MUST be called).
	 * 
	 * @param xsd
	 *            the configuration management's XSD
	 */
	public static void iniz(IConfigSchema xsd)
	{
		// The private constructor passes no key, so each constant gets its key under
		// SshFtpAuthModeType only here.
		PWD.set(xsd, STYPE, "CID_PWD");
		KBD_INTERACT.set(xsd, STYPE, "CID_KBDINTERACT");
		PUBLICKEY.set(xsd, STYPE, "CID_PUBLICKEY");
		PWD_PUBLICKEY.set(xsd, STYPE, "CID_PWDPUBLICKEY");
	}

	/**
	 * The default constructor.
	 */
	private BCSSHFTPAuthConstant()
	{
	}
}
