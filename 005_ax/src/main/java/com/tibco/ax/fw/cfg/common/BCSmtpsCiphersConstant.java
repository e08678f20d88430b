/*
 * Lists the cipher grade choices for SMTPS as five singleton constants, from NONE through
 * DISABLED_BELOW_256BIT, with helpers to list and parse their strings and to register each with a
 * configuration schema under SmtpsCipherGrades. Beside that schema id, getTraValue maps each
 * constant to a second, fixed string form.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public class BCSmtpsCiphersConstant extends BCEnumeration {

	public static final String TRA_CIPHERGRADE_PROPERTY = "bw.plugin.security.strongcipher.minstrength";
	
	public static final BCSmtpsCiphersConstant NONE = new BCSmtpsCiphersConstant();
	
	public static final BCSmtpsCiphersConstant DISABLED_EXPORT = new BCSmtpsCiphersConstant();

	public static final BCSmtpsCiphersConstant DISABLED_BELOW_128BIT = new BCSmtpsCiphersConstant();
	
	public static final BCSmtpsCiphersConstant DISABLED_128BIT_AND_BELOW = new BCSmtpsCiphersConstant();

	public static final BCSmtpsCiphersConstant DISABLED_BELOW_256BIT = new BCSmtpsCiphersConstant();

	private static final String STYPE = "SmtpsCipherGrades";

	/**
	 * Private, so the five fields are the only instances, which is what lets getTraValue pick its
	 * result by == comparison.
	 */
	private BCSmtpsCiphersConstant() {
		super();
	}
	
	
	public static String getDefaultAsString() {
		return NONE.toString();
	}

	public static String[] getListOfModes() {
		return new String[]{NONE.toString(), 
							DISABLED_EXPORT.toString(),
							DISABLED_BELOW_128BIT.toString(),
							DISABLED_128BIT_AND_BELOW.toString(),
							DISABLED_BELOW_256BIT.toString()};
	}

	/**
	 * Returns null for a string that none of the five constants accepts, rather than the default.
	 */
	public static BCSmtpsCiphersConstant fromString(String string) {
		if (cmp(NONE, string)) return NONE;
		if (cmp(DISABLED_EXPORT, string)) return DISABLED_EXPORT;
		if (cmp(DISABLED_BELOW_128BIT, string)) return DISABLED_BELOW_128BIT;
		if (cmp(DISABLED_128BIT_AND_BELOW, string)) return DISABLED_128BIT_AND_BELOW;
		if (cmp(DISABLED_BELOW_256BIT, string)) return DISABLED_BELOW_256BIT;
		// default
		return null;
	}

	/**
	 * Picks the string by identity. NONE yields an empty string, and so does the final fallback,
	 * so a caller cannot tell those two cases apart from the result alone.
	 */
	public String getTraValue() {
		if (this == NONE) return "";
		if (this == DISABLED_EXPORT) return "DISABLED_CIPHERS_EXPORTABLE";
		if (this == DISABLED_BELOW_128BIT) return "DISABLED_CIPHERS_BELOW_128_BIT";
		if (this == DISABLED_128BIT_AND_BELOW) return "DISABLED_CIPHERS_128BIT_AND_BELOW";
		if (this == DISABLED_BELOW_256BIT) return "DISABLED_CIPHERS_BELOW_256BIT";
		// default
		return "";
	}

	public static void iniz(IConfigSchema xsd) {
		NONE.set(xsd, STYPE, "CID_DISABLED_CIPHER_NONE");
		DISABLED_EXPORT.set(xsd, STYPE, "CID_DISABLED_CIPHER_EXPORT");
		DISABLED_BELOW_128BIT.set(xsd, STYPE, "CID_DISABLED_CIPHER_BELOW_128BIT");
		DISABLED_128BIT_AND_BELOW.set(xsd, STYPE, "CID_DISABLED_CIPHER_128BIT_AND_BELOW");
		DISABLED_BELOW_256BIT.set(xsd, STYPE, "CID_DISABLED_CIPHER_BELOW_256BIT");
	}

}
