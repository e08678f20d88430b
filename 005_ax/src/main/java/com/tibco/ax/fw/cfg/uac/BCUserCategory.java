package com.tibco.ax.fw.cfg.uac;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 *USer category
 */

public final class BCUserCategory extends BCEnumeration {

	/**
	 * User categories
	 */
	public static final BCUserCategory SYSTEM_DEFINED = new BCUserCategory();
	public static final BCUserCategory ADMIN = new BCUserCategory();
	public static final BCUserCategory INTERNAL = new BCUserCategory();
	public static final BCUserCategory EXTERNAL = new BCUserCategory();
	
	
	private static final String STYPE = "UserCategoryType";


	/**
	 * The constructor is private, so the four constants are the only instances, and the is*
	 * helpers compare them by identity.
	 */
	private BCUserCategory() { }

	/**
	 * Returns an array given list of user categories.
	 * 
	 * @return an array given list of user categories
	 */
	public static String[] getListOfCategories() {
		// The order here is internal, external, admin, system defined, which differs from the
		// declaration order.
		return new String[]{INTERNAL.toString(), EXTERNAL.toString(), ADMIN.toString(), SYSTEM_DEFINED.toString()};
	}
	
	/**
	 * Casts the specified string to a user category instance.
	 * 
	 * @return the user category instance
	 */
	public static BCUserCategory fromString(String s) {
		if (cmp(INTERNAL,s)) return INTERNAL;
		if (cmp(EXTERNAL,s)) return EXTERNAL;
		if (cmp(ADMIN,s)) return ADMIN;
		if (cmp(SYSTEM_DEFINED,s)) return SYSTEM_DEFINED;
		// An unmatched string gives null, and all four is* helpers then return false.
		return null;
	}

	/**
	 * Initializes the various instances with data taken from the specified schema.
	 * To be used only by the system intialization procedures.
	 * 
	 * @param xsd the configuration store schema
	 */
	public static void iniz(IConfigSchema xsd) {
		// Each constant is bound to its own schema id under the UserCategoryType type.
		INTERNAL.set(xsd, STYPE, "CID_INTERNAL");
		EXTERNAL.set(xsd, STYPE, "CID_EXTERNAL");
		ADMIN.set(xsd, STYPE, "CID_ADMIN");
		SYSTEM_DEFINED.set(xsd, STYPE, "CID_SYSTEM_DEFINED");
	}

	/**
	 * Checks if the specified user category is external type
	 * 
	 * @param t the specified user category type
	 * @return true if the specified user category is external type
	 */
	public static boolean isExternal(String t) {
		return EXTERNAL == fromString(t);
	}

	/**
	 * Checks if the specified user category is internal type
	 * 
	 * @param t the specified user category type
	 * @return true if the specified user category is internal type
	 */
	public static boolean isInternal(String t) {
		return INTERNAL == fromString(t);
	}

	public static boolean isAdmin(String t) {
		return ADMIN == fromString(t);
	}

	public static boolean isSystemDefined(String t) {
		return SYSTEM_DEFINED == fromString(t);
	}
}
