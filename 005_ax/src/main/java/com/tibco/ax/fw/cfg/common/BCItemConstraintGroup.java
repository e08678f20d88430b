package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * Enumeration class of available Item Constraint groups, used to generate
 * "Describe" and "Set" for these groups
 */
public final class BCItemConstraintGroup extends BCEnumeration {
	// Inbound Emails
	public static final BCItemConstraintGroup INBOUNDEMAILS = new BCItemConstraintGroup();

	// OBF Pollers
	public static final BCItemConstraintGroup OBFPOLLERS = new BCItemConstraintGroup();

	/**
	 * Schema type name under which both groups are registered in iniz.
	 */
	private static final String STYPE = "ItemConstraintsType";

	/**
	 * @param me
	 *            String representation of the enum
	 * @return the enum
	 */
	public static BCItemConstraintGroup fromString(String me) {
		// Returns null for any string other than the two groups.
		if (cmp(INBOUNDEMAILS, me)) {
			return INBOUNDEMAILS;
		} else if (cmp(OBFPOLLERS, me)) {
			return OBFPOLLERS;
		} else {
			return null;
		}
	}

	/**
	 * Each group needs its own identifier here to be registered with the schema.
	 */
	public static void iniz(IConfigSchema x) {
		INBOUNDEMAILS.set(x, STYPE, "CID_IBEMAILS");
		OBFPOLLERS.set(x, STYPE, "CID_OBFPS");
	}

	private BCItemConstraintGroup() {
		super();
	}
}
