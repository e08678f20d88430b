package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * 
 * 
 *         Enumeration of possible TLS versions for HTTPS
 */
public class BCHttpsTLSVersionConstant extends BCEnumeration {

	/** Constant for TLS 1.0 **/
	public static final BCHttpsTLSVersionConstant TLS10 = new BCHttpsTLSVersionConstant();

	/** Constant for TLS 1.1 **/
	public static final BCHttpsTLSVersionConstant TLS11 = new BCHttpsTLSVersionConstant();

	/** Constant for TLS 1.2 **/
	public static final BCHttpsTLSVersionConstant TLS12 = new BCHttpsTLSVersionConstant();

	private static final String STYPE = "HttpsTLSVersions";

	/**
	 * @return the default type
	 */
	public static String getDefaultAsString() {
		// TLS10 is the default; getTraValue also falls back to "TLS10" for any unmatched instance.
		return TLS10.toString();
	}

	/**
	 * @return the list of modes as strings
	 */
	public static String[] getListOfModes() {
		return new String[] { TLS10.toString(), TLS11.toString(),
				TLS12.toString() };
	}

	/**
	 * @param me
	 * @return the constant object if valid or null if not valid
	 */
	public static BCHttpsTLSVersionConstant fromString(String me) {
		// Unknown strings give null rather than the default, so callers must apply
		// getDefaultAsString themselves.
		if (cmp(TLS10, me)) {
			return TLS10;
		} else if (cmp(TLS11, me)) {
			return TLS11;
		} else if (cmp(TLS12, me)) {
			return TLS12;
		} else {
			return null;
		}
	}

	/**
	 * @return the engine representation of the enumeration item
	 */
	public String getTraValue() {
		if (this == TLS10) {
			return "TLS10";
		} else if (this == TLS11) {
			return "TLS11";
		} else if (this == TLS12) {
			return "TLS12";
		} else {
			return "TLS10";
		}
	}

	/**
	 * Keep in step with getListOfModes: each listed version needs an identifier here.
	 */
	public static void iniz(IConfigSchema x) {
		TLS10.set(x, STYPE, "CID_TLS_V10");
		TLS11.set(x, STYPE, "CID_TLS_V11");
		TLS12.set(x, STYPE, "CID_TLS_V12");
	}

	/*
	 * Constructor
	 */
	private BCHttpsTLSVersionConstant() {
		super();
	}
}
