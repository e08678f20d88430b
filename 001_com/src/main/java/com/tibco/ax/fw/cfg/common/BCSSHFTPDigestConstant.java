/*
 * Defines the SSH FTP MAC (HMAC digest) choices as fixed BCEnumeration singletons: fourteen HMAC
 * variants plus ANY. The private constructor prevents any other instances. iniz binds each
 * constant to the schema type SshFtpDigestType and its own id through set. getListOfModes and
 * getDefaultAsString expose the constants' string forms. fromString maps a string back to a
 * constant, falling back to ANY.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * The class contains the static constant for the SSH Hash modes.
 * 
 */
public class BCSSHFTPDigestConstant extends BCEnumeration
{
	// The Constants
	public static final BCSSHFTPDigestConstant ANY = new BCSSHFTPDigestConstant();
	/**
	 * The constants come in families per hash: plain, ETM_OPENSSHCOM and _96. RIPEMD160 has only
	 * the plain and ETM_OPENSSHCOM forms, with no _96 variant.
	 */
	public static final BCSSHFTPDigestConstant HMAC_SHA1 = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_SHA1_ETM_OPENSSHCOM = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_SHA1_96 = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_SHA2_256 = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_SHA2_256_ETM_OPENSSHCOM = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_SHA2_256_96 = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_SHA2_512 = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_SHA2_512_ETM_OPENSSHCOM = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_SHA2_512_96 = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_MD5 = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_MD5_ETM_OPENSSHCOM = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_MD5_96 = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_RIPEMD160 = new BCSSHFTPDigestConstant();
	public static final BCSSHFTPDigestConstant HMAC_RIPEMD160_ETM_OPENSSHCOM = new BCSSHFTPDigestConstant();


	// The XML schema type name
	private static final String STYPE = "SshFtpDigestType";

	/**
	 * The default constructor.
	 */
	private BCSSHFTPDigestConstant()
	{
		// Private, so the static fields are the only instances of this class; super() runs
		// BCEnumeration's no-argument constructor.
		super();
	}

	/**
	 * @return the default mode.
	 */
	public static String getDefaultAsString()
	{
		// The default is the concrete HMAC_SHA1, not the ANY that fromString returns for an
		// unrecognised string.
		return HMAC_SHA1.toString();
	}

	/**
	 * @return the list of available mode types.
	 */
	public static String[] getListOfModes()
	{
		// Returns all fifteen string forms in the same order fromString tests them and iniz binds
		// them, with ANY last. A new constant must be added here, in fromString and in iniz, or it
		// will not be listed, parsed or bound.
		return new String[] { HMAC_SHA1.toString(), HMAC_SHA1_ETM_OPENSSHCOM.toString(),
				HMAC_SHA1_96.toString(), HMAC_SHA2_256.toString(),
				HMAC_SHA2_256_ETM_OPENSSHCOM.toString(), HMAC_SHA2_256_96.toString(),
				HMAC_SHA2_512.toString(), HMAC_SHA2_512_ETM_OPENSSHCOM.toString(),
				HMAC_SHA2_512_96.toString(), HMAC_MD5.toString(),
				HMAC_MD5_ETM_OPENSSHCOM.toString(), HMAC_MD5_96.toString(),
				HMAC_RIPEMD160.toString(), HMAC_RIPEMD160_ETM_OPENSSHCOM.toString(),
				ANY.toString() };
	}

	/**
	 * Convert a String to an BCSSHFTPDigestConstant.
	 * 
	 * @param convert
	 *            the string to convert to a BCSSHFTPDigestConstant.
	 * @return if the string matches a constant then the constant is returned; otherwise ANY
	 */
	public static BCSSHFTPDigestConstant fromString(String convert)
	{
		// Checks each constant with cmp in a fixed order and returns the first match. If two
		// constants ever compared equal to the same input, the one checked earlier would be
		// returned.
		if (cmp(HMAC_SHA1, convert))
			return HMAC_SHA1;
		if (cmp(HMAC_SHA1_ETM_OPENSSHCOM, convert))
			return HMAC_SHA1_ETM_OPENSSHCOM;
		if (cmp(HMAC_SHA1_96, convert))
			return HMAC_SHA1_96;
		if (cmp(HMAC_SHA2_256, convert))
			return HMAC_SHA2_256;
		if (cmp(HMAC_SHA2_256_ETM_OPENSSHCOM, convert))
			return HMAC_SHA2_256_ETM_OPENSSHCOM;
		if (cmp(HMAC_SHA2_256_96, convert))
			return HMAC_SHA2_256_96;
		if (cmp(HMAC_SHA2_512, convert))
			return HMAC_SHA2_512;
		if (cmp(HMAC_SHA2_512_ETM_OPENSSHCOM, convert))
			return HMAC_SHA2_512_ETM_OPENSSHCOM;
		if (cmp(HMAC_SHA2_512_96, convert))
			return HMAC_SHA2_512_96;
		if (cmp(HMAC_MD5, convert))
			return HMAC_MD5;
		if (cmp(HMAC_MD5_ETM_OPENSSHCOM, convert))
			return HMAC_MD5_ETM_OPENSSHCOM;
		if (cmp(HMAC_MD5_96, convert))
			return HMAC_MD5_96;
		if (cmp(HMAC_RIPEMD160, convert))
			return HMAC_RIPEMD160;
		if (cmp(HMAC_RIPEMD160_ETM_OPENSSHCOM, convert))
			return HMAC_RIPEMD160_ETM_OPENSSHCOM;
		// An explicit ANY match returns the same constant as the fall-through below, so the two
		// cases look identical to the caller.
		if (cmp(ANY, convert))
			return ANY;
		// An unrecognised string yields ANY and not null, so callers never need a null check here.
		return ANY;
	}

	/**
	 * Initialize the global constants BCSSHFTPDigestConstant.
	 * 
	 * @param xsd
	 *            the configuration management's XSD
	 */
	public static void iniz(IConfigSchema xsd)
	{
		// Every call passes the shared schema type STYPE and an id that matches the field name.
		// All fifteen constants are bound here, ending with ANY.
		HMAC_SHA1.set(xsd, STYPE, "CID_HMAC_SHA1");
		HMAC_SHA1_ETM_OPENSSHCOM.set(xsd, STYPE, "CID_HMAC_SHA1_ETM_OPENSSHCOM");
		HMAC_SHA1_96.set(xsd, STYPE, "CID_HMAC_SHA1_96");
		HMAC_SHA2_256.set(xsd, STYPE, "CID_HMAC_SHA2_256");
		HMAC_SHA2_256_ETM_OPENSSHCOM.set(xsd, STYPE, "CID_HMAC_SHA2_256_ETM_OPENSSHCOM");
		HMAC_SHA2_256_96.set(xsd, STYPE, "CID_HMAC_SHA2_256_96");
		HMAC_SHA2_512.set(xsd, STYPE, "CID_HMAC_SHA2_512");
		HMAC_SHA2_512_ETM_OPENSSHCOM.set(xsd, STYPE, "CID_HMAC_SHA2_512_ETM_OPENSSHCOM");
		HMAC_SHA2_512_96.set(xsd, STYPE, "CID_HMAC_SHA2_512_96");
		HMAC_MD5.set(xsd, STYPE, "CID_HMAC_MD5");
		HMAC_MD5_ETM_OPENSSHCOM.set(xsd, STYPE, "CID_HMAC_MD5_ETM_OPENSSHCOM");
		HMAC_MD5_96.set(xsd, STYPE, "CID_HMAC_MD5_96");
		HMAC_RIPEMD160.set(xsd, STYPE, "CID_HMAC_RIPEMD160");
		HMAC_RIPEMD160_ETM_OPENSSHCOM.set(xsd, STYPE, "CID_HMAC_RIPEMD160_ETM_OPENSSHCOM");
		ANY.set(xsd, STYPE, "CID_ANY");
	}

}
