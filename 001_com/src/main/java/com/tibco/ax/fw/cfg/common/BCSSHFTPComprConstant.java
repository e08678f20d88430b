package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * The class contains the static constant for the SSH FTP Compression settings.
 * 
 */
public class BCSSHFTPComprConstant extends BCEnumeration
{
	// The Constants
	public static final BCSSHFTPComprConstant ANY = new BCSSHFTPComprConstant();
	public static final BCSSHFTPComprConstant NONE = new BCSSHFTPComprConstant();
	public static final BCSSHFTPComprConstant ZLIB = new BCSSHFTPComprConstant();
	public static final BCSSHFTPComprConstant ZLIBOPENSSH = new BCSSHFTPComprConstant();

	// The XML schema type name
	private static final String STYPE = "SshFtpComprType";

	/**
	 * @return the default mode.
	 */
	public static String getDefaultAsString()
	{
		// ANY is both the default and the value fromString returns for unmatched input.
		return ANY.toString();
	}

	/**
	 * @return the list of available mode types.
	 */
	public static String[] getListOfModes()
	{
		// ANY comes first here, unlike the cipher and digest lists where it is last. A new array
		// is built on each call.
		return new String[] { ANY.toString(), NONE.toString(), ZLIB.toString(),
				ZLIBOPENSSH.toString() };
	}

	/**
	 * Convert a String to a BCSSHFTPComprConstant.
	 * 
	 * @param convert
	 *            the string to convert to a BCSSHFTPComprConstant.
	 * @return if the string matches a constant then the constant is returned; otherwise ANY
	 */
	public static BCSSHFTPComprConstant fromString(String convert)
	{
		// This lookup never returns null: unrecognised input falls through to ANY.
		if (cmp(ANY, convert))
			return ANY;
		if (cmp(NONE, convert))
			return NONE;
		if (cmp(ZLIB, convert))
			return ZLIB;
		if (cmp(ZLIBOPENSSH, convert))
			return ZLIBOPENSSH;
		return ANY;
	}

	/**
	 * Initialize the global constants BCSSHFTPComprConstant (the MUST be called).
	 * 
	 * @param xsd
	 *            the configuration management's XSD
	 */
	public static void iniz(IConfigSchema xsd)
	{
		// This must be called before any constant's string form is used. Each key is set under
		// SshFtpComprType.
		ANY.set(xsd, STYPE, "CID_ANY");
		NONE.set(xsd, STYPE, "CID_NONE");
		ZLIB.set(xsd, STYPE, "CID_ZLIB");
		ZLIBOPENSSH.set(xsd, STYPE, "CID_ZLIBOPENSSH");
	}

	/**
	 * The default constructor.
	 */
	private BCSSHFTPComprConstant()
	{
	}
}
