package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * 
 * 
 *         List of predefined types for Web Forms property definitions
 * 
 *         Web Forms Types: The platform can render UI (Web Forms) for property
 *         definitions for Collaboration, Protocol and Document items. Note that
 *         all types are not valid for all item types.
 * 
 *         Note also, items only "use" third party plugins (e.g. protocol jar)
 *         but do not actually contain them, versioning is handled by the
 *         package and plugin the property type itself.
 */
public final class BCPropertyDataType extends BCEnumeration {
	// Date/time
	public static final BCPropertyDataType DATE = new BCPropertyDataType();
	public static final BCPropertyDataType TIME = new BCPropertyDataType();

	// Primitives
	public static final BCPropertyDataType INTEGER = new BCPropertyDataType();
	public static final BCPropertyDataType BOOLEAN = new BCPropertyDataType();
	public static final BCPropertyDataType STRING = new BCPropertyDataType();

	public static final BCPropertyDataType UPLOADED_FILE = new BCPropertyDataType();
	public static final BCPropertyDataType CRED_PKEY = new BCPropertyDataType();
	public static final BCPropertyDataType CRED_CERT = new BCPropertyDataType();

	// The datatype for a list
	public static final BCPropertyDataType LIST = new BCPropertyDataType();
	// The datatype for a enum
	public static final BCPropertyDataType ENUM = new BCPropertyDataType();

	public static final BCPropertyDataType PASSWORD = new BCPropertyDataType();
	// The datatype for a text label
	public static final BCPropertyDataType LABEL = new BCPropertyDataType();

	public static final BCPropertyDataType DECIMAL = new BCPropertyDataType();

	public static final BCPropertyDataType ROLE = new BCPropertyDataType();
	public static final BCPropertyDataType ROLE_SERVICE = new BCPropertyDataType();

	// Configuration property types
	// Partner/Supply code type
	public static final BCPropertyDataType PARTNERCCODE = new BCPropertyDataType();

	// Partner/Supply code type
	public static final BCPropertyDataType SUPPLYCCODE = new BCPropertyDataType();

	// Dictionary type
	public static final BCPropertyDataType DICT = new BCPropertyDataType();

	/**
	 * Schema type name shared by all eighteen constants when registered in iniz.
	 */
	private static final String STYPE = "PropertyDataTypeType";

	/**
	 * @return The list of valid enum values
	 */
	public static String[] getListOfEnums() {
		// Order here is what callers receive and differs from declaration order (ENUM comes before
		// LIST); all eighteen constants must appear.
		return new String[] { DATE.toString(), TIME.toString(),
				INTEGER.toString(), BOOLEAN.toString(), STRING.toString(),
				UPLOADED_FILE.toString(), CRED_PKEY.toString(),
				CRED_CERT.toString(), ENUM.toString(), LIST.toString(),
				PASSWORD.toString(), LABEL.toString(), DECIMAL.toString(),
				ROLE.toString(), ROLE_SERVICE.toString(),
				PARTNERCCODE.toString(), SUPPLYCCODE.toString(),
				DICT.toString() };
	}

	/**
	 * @param me
	 *            String representation of the enum
	 * @return the enum
	 */
	public static BCPropertyDataType fromString(String me) {
		// Checks run in declaration order and the first match wins; unknown strings yield null, so
		// callers must check.
		if (cmp(DATE, me)) {
			return DATE;
		} else if (cmp(TIME, me)) {
			return TIME;
		} else if (cmp(INTEGER, me)) {
			return INTEGER;
		} else if (cmp(BOOLEAN, me)) {
			return BOOLEAN;
		} else if (cmp(STRING, me)) {
			return STRING;
		} else if (cmp(UPLOADED_FILE, me)) {
			return UPLOADED_FILE;
		} else if (cmp(CRED_PKEY, me)) {
			return CRED_PKEY;
		} else if (cmp(CRED_CERT, me)) {
			return CRED_CERT;
		} else if (cmp(LIST, me)) {
			return LIST;
		} else if (cmp(ENUM, me)) {
			return ENUM;
		} else if (cmp(PASSWORD, me)) {
			return PASSWORD;
		} else if (cmp(LABEL, me)) {
			return LABEL;
		} else if (cmp(DECIMAL, me)) {
			return DECIMAL;
		} else if (cmp(ROLE, me)) {
			return ROLE;
		} else if (cmp(ROLE_SERVICE, me)) {
			return ROLE_SERVICE;
		} else if (cmp(PARTNERCCODE, me)) {
			return PARTNERCCODE;
		} else if (cmp(SUPPLYCCODE, me)) {
			return SUPPLYCCODE;
		} else if (cmp(DICT, me)) {
			return DICT;
		} else {
			return null;
		}
	}

	/**
	 * Registration order differs from both the list and declaration order; what matters is that
	 * each constant is set exactly once with its own identifier.
	 */
	public static void iniz(IConfigSchema x) {
		DATE.set(x, STYPE, "CID_DATE");
		TIME.set(x, STYPE, "CID_TIME");
		INTEGER.set(x, STYPE, "CID_INT");
		STRING.set(x, STYPE, "CID_STR");
		BOOLEAN.set(x, STYPE, "CID_BOOL");
		PASSWORD.set(x, STYPE, "CID_PWD");
		UPLOADED_FILE.set(x, STYPE, "CID_ULF");
		CRED_PKEY.set(x, STYPE, "CID_CRED_PKEY");
		CRED_CERT.set(x, STYPE, "CID_CRED_CERT");
		LIST.set(x, STYPE, "CID_LIST");
		ENUM.set(x, STYPE, "CID_ENUM");
		LABEL.set(x, STYPE, "CID_LABEL");
		DECIMAL.set(x, STYPE, "CID_DEC");
		ROLE.set(x, STYPE, "CID_ROLE");
		ROLE_SERVICE.set(x, STYPE, "CID_ROLE_SERVICE");
		PARTNERCCODE.set(x, STYPE, "CID_PCCODE");
		SUPPLYCCODE.set(x, STYPE, "CID_SCCODE");
		DICT.set(x, STYPE, "CID_DICT");
	}

	/*
	 * Constructor
	 */
	private BCPropertyDataType() {
		// Private constructor, so the public constants are the only instances.
		super();
	}
}
