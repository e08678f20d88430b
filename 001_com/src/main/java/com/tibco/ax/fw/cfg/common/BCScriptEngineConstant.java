package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * The class contains the static constant for script engine mode for the file transport.
 * 
 */
public final class BCScriptEngineConstant extends BCEnumeration
{
	// The XML schema type name
	private static final String STYPE = "ScriptEngineType";

	// The Constants
	public static final BCScriptEngineConstant FESI = new BCScriptEngineConstant();
	public static final BCScriptEngineConstant RHINO = new BCScriptEngineConstant();

	/**
	 * @return the default mode.
	 */
	public static String getDefaultAsString()
	{
		// FESI, the first constant, is the default.
		return FESI.toString();
	}

	/**
	 * @return the list of available mode types.
	 */
	public static String[] getListOfModes()
	{
		return new String[] { FESI.toString(), RHINO.toString() };
	}

	/**
	 * Convert a String to a BCScriptEngineConstant.
	 * 
	 * @param convert
	 *            the string to convert to a BCScriptEngineConstant.
	 * @return if the string matches a constant then the constant is returned; otherwise null.
	 */
	public static BCScriptEngineConstant fromString(String convert)
	{
		// Returns null for unmatched input rather than a default, so callers must handle that
		// case.
		if (cmp(FESI, convert))
			return FESI;
		if (cmp(RHINO, convert))
			return RHINO;
		return null;
	}

	/**
	 * Initialize the global constants BCScriptEngineConstant (the MUST be called).
	 * 
	 * @param xsd
	 *            the configuration management's XSD
	 */
	public static void iniz(IConfigSchema xsd)
	{
		// STYPE is a compile-time constant, so declaring it above the constants does not affect
		// the key used here.
		FESI.set(xsd, STYPE, "CID_FESI");
		RHINO.set(xsd, STYPE, "CID_RHINO");
	}

	/**
	 * The default constructor.
	 */
	private BCScriptEngineConstant()
	{
		super();
	}
}
