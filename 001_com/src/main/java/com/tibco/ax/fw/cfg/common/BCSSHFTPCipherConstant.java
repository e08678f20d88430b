/*
 * Defines the SSH FTP cipher choices as a fixed set of BCEnumeration singletons: one per cipher,
 * plus ANY. The private constructor means no other instances can exist. iniz binds every constant
 * to the schema type SshFtpCipherType and its own id through set. getDefaultAsString and
 * getListOfModes hand out the constants' string forms. fromString maps a string back to a constant
 * and never yields null.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * The class contains the static constant for the SSH FTP Cipher modes.
 * 
 */
public class BCSSHFTPCipherConstant extends BCEnumeration
{
	// The Constants
	public static final BCSSHFTPCipherConstant ANY = new BCSSHFTPCipherConstant();
	/**
	 * Each constant is a distinct object, so a result of fromString can be compared with these
	 * fields by identity.
	 */
	public static final BCSSHFTPCipherConstant AES128_CBC = new BCSSHFTPCipherConstant();
	public static final BCSSHFTPCipherConstant AES192_CBC = new BCSSHFTPCipherConstant();
	public static final BCSSHFTPCipherConstant AES256_CBC = new BCSSHFTPCipherConstant();
	public static final BCSSHFTPCipherConstant AES128_CTR = new BCSSHFTPCipherConstant();
	public static final BCSSHFTPCipherConstant AES192_CTR = new BCSSHFTPCipherConstant();
	public static final BCSSHFTPCipherConstant AES256_CTR = new BCSSHFTPCipherConstant();
	public static final BCSSHFTPCipherConstant DES3_CBC = new BCSSHFTPCipherConstant();
	public static final BCSSHFTPCipherConstant DES3_CTR = new BCSSHFTPCipherConstant();
	public static final BCSSHFTPCipherConstant BLOWFISH_CBC = new BCSSHFTPCipherConstant();
    public static final BCSSHFTPCipherConstant ARCFOUR = new BCSSHFTPCipherConstant();
    public static final BCSSHFTPCipherConstant ARCFOUR128 = new BCSSHFTPCipherConstant();
    public static final BCSSHFTPCipherConstant ARCFOUR256 = new BCSSHFTPCipherConstant();
	public static final BCSSHFTPCipherConstant AES128_GCM_OPENSSHCOM = new BCSSHFTPCipherConstant();
	public static final BCSSHFTPCipherConstant AES256_GCM_OPENSSHCOM = new BCSSHFTPCipherConstant();
	/**
	 * Its id in iniz is CID_CHACHA20_POLY1305_OPENSSHCOM, which is longer than the field name;
	 * every other constant's id matches its field name.
	 */
	public static final BCSSHFTPCipherConstant CHACHA20_POLY1305 = new BCSSHFTPCipherConstant();

	// The XML schema type name
	private static final String STYPE = "SshFtpCipherType";

	/**
	 * @return the default mode.
	 */
	public static String getDefaultAsString()
	{
		// The default is a concrete cipher, AES128_CBC, and not ANY, even though ANY is what
		// fromString falls back to for unrecognised input.
		return AES128_CBC.toString();
	}

	/**
	 * @return the list of available mode types.
	 */
	public static String[] getListOfModes()
	{
		// Callers receive the modes in this order, with ANY last, and it differs from the order
		// used in fromString and iniz. A new constant must be added here, in fromString and in
		// iniz, or it will not be listed, parsed or bound.
		return new String[] { AES128_CBC.toString(), AES192_CBC.toString(), AES256_CBC.toString(),
				AES128_CTR.toString(), AES192_CTR.toString(), AES256_CTR.toString(), ARCFOUR.toString(),
				ARCFOUR128.toString(), ARCFOUR256.toString(), BLOWFISH_CBC.toString(),
				DES3_CBC.toString(), DES3_CTR.toString(), AES128_GCM_OPENSSHCOM.toString(),
				AES256_GCM_OPENSSHCOM.toString(), CHACHA20_POLY1305.toString(), ANY.toString() };
	}

	/**
	 * Convert a String to an BCSSHFTPCipherConstant.
	 * 
	 * @param convert
	 *            the string to convert to a BCSSHFTPCipherConstant.
	 * @return if the string matches a constant then the constant is returned; otherwise ANY
	 */
	public static BCSSHFTPCipherConstant fromString(String convert)
	{
		// Tests each constant in turn with cmp and returns the first match. If two constants ever
		// compared equal to the same input, the one tested earlier would win.
		if (cmp(AES256_CBC, convert))
			return AES256_CBC;
		if (cmp(AES192_CBC, convert))
			return AES192_CBC;
		if (cmp(AES128_CBC, convert))
			return AES128_CBC;
		if (cmp(AES256_CTR, convert))
			return AES256_CTR;
		if (cmp(AES192_CTR, convert))
			return AES192_CTR;
		if (cmp(AES128_CTR, convert))
			return AES128_CTR;
		if (cmp(DES3_CBC, convert))
			return DES3_CBC;
		if (cmp(DES3_CTR, convert))
			return DES3_CTR;
		if (cmp(BLOWFISH_CBC, convert))
			return BLOWFISH_CBC;
		if (cmp(AES128_GCM_OPENSSHCOM, convert))
			return AES128_GCM_OPENSSHCOM;
		if (cmp(AES256_GCM_OPENSSHCOM, convert))
			return AES256_GCM_OPENSSHCOM;
		if (cmp(CHACHA20_POLY1305, convert))
			return CHACHA20_POLY1305;
		if (cmp(ARCFOUR256, convert))
			return ARCFOUR256;
		if (cmp(ARCFOUR128, convert))
			return ARCFOUR128;
		if (cmp(ARCFOUR, convert))
			return ARCFOUR;
		// An explicit ANY match and the fall-through give the same result, so callers cannot tell
		// an unrecognised string from ANY. Unlike BCSSHFTPAuthConstant.fromString, which returns
		// null on no match, this returns ANY.
		if (cmp(ANY, convert))
			return ANY;
		return ANY;
	}

	/**
	 * Initialize the global constants BCSSHFTPCipherConstant (the MUST be called).
	 * 
	 * @param xsd
	 *            the configuration management's XSD
	 */
	public static void iniz(IConfigSchema xsd)
	{
		// Every constant shares the schema type STYPE and gets its own id; all sixteen fields are
		// bound here, ending with ANY.
		AES256_CBC.set(xsd, STYPE, "CID_AES256_CBC");
		AES192_CBC.set(xsd, STYPE, "CID_AES192_CBC");
		AES128_CBC.set(xsd, STYPE, "CID_AES128_CBC");
		AES256_CTR.set(xsd, STYPE, "CID_AES256_CTR");
		AES192_CTR.set(xsd, STYPE, "CID_AES192_CTR");
		AES128_CTR.set(xsd, STYPE, "CID_AES128_CTR");
		DES3_CBC.set(xsd, STYPE, "CID_DES3_CBC");
		DES3_CTR.set(xsd, STYPE, "CID_DES3_CTR");
		BLOWFISH_CBC.set(xsd, STYPE, "CID_BLOWFISH_CBC");
		AES128_GCM_OPENSSHCOM.set(xsd, STYPE, "CID_AES128_GCM_OPENSSHCOM");
		AES256_GCM_OPENSSHCOM.set(xsd, STYPE, "CID_AES256_GCM_OPENSSHCOM");
		CHACHA20_POLY1305.set(xsd, STYPE, "CID_CHACHA20_POLY1305_OPENSSHCOM");
        ARCFOUR256.set(xsd, STYPE, "CID_ARCFOUR256");
		ARCFOUR128.set(xsd, STYPE, "CID_ARCFOUR128");
		ARCFOUR.set(xsd, STYPE, "CID_ARCFOUR");
		ANY.set(xsd, STYPE, "CID_ANY");
	}

	/**
	 * The default constructor.
	 */
	private BCSSHFTPCipherConstant()
	{
		// Being private, this constructor leaves the static fields as the only instances; super()
		// runs BCEnumeration's no-argument constructor.
		super();
	}

}
