package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * 
 *         Enumeration of possible cipher grades for HTTPS authentication mode
 */
public class BCHttpsCiphersConstant extends BCEnumeration {
	/** Constant for NONE **/
	public static final BCHttpsCiphersConstant NONE = new BCHttpsCiphersConstant();

	/** Constant for DISABLED_EXPORT **/
	public static final BCHttpsCiphersConstant DISABLED_EXPORT = new BCHttpsCiphersConstant();

	/** Constant for DISABLED_BELOW_128BIT **/
	public static final BCHttpsCiphersConstant DISABLED_BELOW_128BIT = new BCHttpsCiphersConstant();

	/** Constant for DISABLED_128BIT_AND_BELOW **/
	public static final BCHttpsCiphersConstant DISABLED_128BIT_AND_BELOW = new BCHttpsCiphersConstant();

    /** Constant for DISABLED_BELOW_256BIT **/
    public static final BCHttpsCiphersConstant DISABLED_BELOW_256BIT = new BCHttpsCiphersConstant();

	/** Constant for the TRA property name **/
	public static final String TRA_CIPHERGRADE_PROPERTY = "bw.plugin.security.strongcipher.minstrength";

	/**
	 * Schema type name shared by all five constants when they are registered in iniz.
	 */
	private static final String STYPE = "HttpsCipherGradeType";

	/**
	 * @return the default type
	 */
	public static String getDefaultAsString() {
		return NONE.toString();
	}

	/**
	 * @return the list of modes as strings
	 */
	public static String[] getListOfModes() {
		// Every value listed here must also be handled in fromString, getTraValue and iniz, so a
		// new grade needs all four updated.
		return new String[] { 
		        NONE.toString(),
				DISABLED_EXPORT.toString(),
				DISABLED_BELOW_128BIT.toString(),
				DISABLED_128BIT_AND_BELOW.toString(),
                DISABLED_BELOW_256BIT.toString()
		};
	}

	/**
	 * @param me
	 * @return the constant object if valid or null if not valid
	 */
	public static BCHttpsCiphersConstant fromString(String me) {
		// Checks run in declaration order and the first match wins; an unrecognised string yields
		// null, so callers must check before use.
		if (cmp(NONE, me)) {
			return NONE;
		} else if (cmp(DISABLED_EXPORT, me)) {
			return DISABLED_EXPORT;
		} else if (cmp(DISABLED_BELOW_128BIT, me)) {
			return DISABLED_BELOW_128BIT;
		} else if (cmp(DISABLED_128BIT_AND_BELOW, me)) {
			return DISABLED_128BIT_AND_BELOW;
        } else if (cmp(DISABLED_BELOW_256BIT, me)) {
            return DISABLED_BELOW_256BIT;
		} else {
			return null;
		}
	}

	/**
	 * @return the engine representation of the enumeration item
	 */
	public String getTraValue() {
		if (this == NONE) {
			// NONE gives an empty engine value, which is the same result as the fallback branch.
			return "";
		} else if (this == DISABLED_EXPORT) {
			return "DISABLED_CIPHERS_EXPORTABLE";
		} else if (this == DISABLED_BELOW_128BIT) {
			return "DISABLED_CIPHERS_BELOW_128_BIT";
        } else if (this == DISABLED_128BIT_AND_BELOW) {
            return "DISABLED_CIPHERS_128BIT_AND_BELOW";
		} else if (this == DISABLED_BELOW_256BIT) {
			return "DISABLED_CIPHERS_BELOW_256BIT";
		} else {
			return "";
		}
	}

	public static void iniz(IConfigSchema x) {
		// Each grade gets its own identifier under the shared schema type; a constant left out
		// here is never passed to set.
		NONE.set(x, STYPE, "CID_DISABLED_CIPHER_NONE");
		DISABLED_EXPORT.set(x, STYPE, "CID_DISABLED_CIPHER_EXPORT");
		DISABLED_BELOW_128BIT.set(x, STYPE,
				"CID_DISABLED_CIPHER_BELOW_128BIT");
		DISABLED_128BIT_AND_BELOW.set(x, STYPE,
				"CID_DISABLED_CIPHER_128BIT_AND_BELOW");
		DISABLED_BELOW_256BIT.set(x, STYPE,
                "CID_DISABLED_CIPHER_BELOW_256BIT");
	}

	/*
	 * Constructor
	 */
	private BCHttpsCiphersConstant() {
		// The constructor is private, so the public constants are the only instances and identity
		// checks in getTraValue hold.
		super();
	}
}
