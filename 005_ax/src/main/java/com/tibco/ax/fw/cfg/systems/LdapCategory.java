package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * Configuration item category of an LDAP server definition.
 */

public class LdapCategory extends BCEnumeration {
	
	/**
	 * Categories of LDAP server definition.
	 */
	public static final LdapCategory EXTERNAL = new LdapCategory();
	/**
	 * The constructor is private, so these two are the only instances, and isExternal and
	 * isInternal can compare them with ==.
	 */
	public static final LdapCategory INTERNAL = new LdapCategory();
	

	/**
	 * Schema type name that iniz passes to set for both constants.
	 */
	private static final String STYPE = "LdapCategoryType";


	private LdapCategory() {}

	/**
	 * Returns a list of all possible LDAP categories.
	 * 
	 * @return array of string consisting of all possible LDAP categories
	 */

	public static String[] getListOfCategories() {
		return new String[]{INTERNAL.toString(), EXTERNAL.toString() };
	}

	/**
	 * Casts the String to a LdapCategory instance.
	 * 
	 * @return the LdapCategory instance
	 */
	 
	public static LdapCategory fromString(String s) {
		if (cmp(INTERNAL,s)) 
			return INTERNAL;
		if (cmp(EXTERNAL,s))
			return EXTERNAL;
		// Any string matching neither category gives null, so isExternal and isInternal both
		// return false for it.
		return null;
	}
	

	/**
	 * Initializes the LdapCategory instances with data description from the configuration repository.
	 * To be used only by the system intialization procedures.
	 * 
	 * @param xsd the configuration store schema reference
	 */
	public static void iniz(IConfigSchema xsd) {
		INTERNAL.set(xsd, STYPE, "CID_INTERNAL");
		EXTERNAL.set(xsd, STYPE, "CID_EXTERNAL");
	}

	/**
	 * Checks if the argument is an external LDAP directory.
	 * 
	 * @param t the argument
	 * @return true if the argument is an external LDAP directory
	 */

	public static boolean isExternal(String t) {
		return EXTERNAL == fromString(t);
	}


	/**
	 * Checks if the argument is an internal LDAP directory.
	 * 
	 * @param t the argument
	 * @return true if the argument is an internal LDAP directory
	 */

	public static boolean isInternal(String t) {
		return INTERNAL == fromString(t);
	}

}
