package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * The class contains the static constant for SMTP secure modes.
 * 
 */
public final class BCSmtpsSecureConstant extends BCEnumeration
{
	// The Constants
	public static final BCSmtpsSecureConstant NONE = new BCSmtpsSecureConstant();
	/**
	 * There are seven modes in all, NONE through TLSv1p3. Each needs a matching entry in
	 * getListOfModes, fromString and iniz.
	 */
	public static final BCSmtpsSecureConstant STARTTLS = new BCSmtpsSecureConstant();
	public static final BCSmtpsSecureConstant SSLv3 = new BCSmtpsSecureConstant();
	public static final BCSmtpsSecureConstant TLSv1 = new BCSmtpsSecureConstant();
	public static final BCSmtpsSecureConstant TLSv1p1 = new BCSmtpsSecureConstant();
	public static final BCSmtpsSecureConstant TLSv1p2 = new BCSmtpsSecureConstant();
	public static final BCSmtpsSecureConstant TLSv1p3 = new BCSmtpsSecureConstant();

	// The XML schema type name
	private static final String STYPE = "SmtpsSecureTypes";

	/**
	 * @return the default mode.
	 */
	public static String getDefaultAsString()
	{
		// NONE is the default.
		return NONE.toString();
	}

	/**
	 * @return the list of available mode types.
	 */
	public static String[] getListOfModes()
	{
		return new String[] { NONE.toString(), STARTTLS.toString(), SSLv3.toString(), TLSv1.toString(),
                              TLSv1p1.toString(), TLSv1p2.toString(), TLSv1p3.toString()
		};
	}

	/**
	 * Convert a String to a BCSmtpsSecureConstant.
	 * 
	 * @param convert
	 *            the string to convert to a BCSmtpsSecureConstant.
	 * @return if the string matches a constant then the constant is returned; otherwise null.
	 */
	public static BCSmtpsSecureConstant fromString(String convert)
	{
		// Returns null for unmatched text, not NONE, so a mistyped setting reaches the caller as
		// null rather than being treated as the default.
		if (cmp(NONE, convert)) return NONE;
		if (cmp(STARTTLS, convert)) return STARTTLS;
		if (cmp(SSLv3, convert)) return SSLv3;
		if (cmp(TLSv1, convert)) return TLSv1;
		if (cmp(TLSv1p1, convert)) return TLSv1p1;
		if (cmp(TLSv1p2, convert)) return TLSv1p2;
		if (cmp(TLSv1p3, convert)) return TLSv1p3;


		return null;
	}

	/**
	 * Initialize the global constants BCSmtpsSecureConstant (the MUST be called).
	 * 
	 * @param xsd
	 *            the configuration management's XSD
	 */
	public static void iniz(IConfigSchema xsd)
	{
		// Keys follow the p form of the field names; for example, TLSv1p2 binds to CID_TLSv1p2.
		// The schema type name here is the plural SmtpsSecureTypes.
		NONE.set(xsd, STYPE, "CID_NONE");
		STARTTLS.set(xsd, STYPE, "CID_STARTTLS");
		SSLv3.set(xsd, STYPE, "CID_SSLv3");
		TLSv1.set(xsd, STYPE, "CID_TLSv1");
        TLSv1p1.set(xsd, STYPE, "CID_TLSv1p1");
        TLSv1p2.set(xsd, STYPE, "CID_TLSv1p2");
        TLSv1p3.set(xsd, STYPE, "CID_TLSv1p3");
	}

	/**
	 * The default constructor.
	 */
	private BCSmtpsSecureConstant()
	{
		super();
	}
}
