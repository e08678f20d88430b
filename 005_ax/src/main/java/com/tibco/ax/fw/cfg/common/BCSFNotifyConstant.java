package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * Enumeration of possible values for SFNotify mode
 */
public final class BCSFNotifyConstant extends BCEnumeration {
	/** SFNotify enabled **/
	public static final BCSFNotifyConstant ENABLE = new BCSFNotifyConstant();

	/** SFNotify disabled **/
	public static final BCSFNotifyConstant DISABLE = new BCSFNotifyConstant();

	/** SFNotify Preference default choice **/
	public static final BCSFNotifyConstant PREF_DEFAULT = new BCSFNotifyConstant();

	private static final String STYPE = "SFNotifyType";

	/**
	 * @return the default type
	 */
	public static String getDefaultAsString() {
		// DISABLE is the default, and it is offered in both the protocol and operation editor
		// lists.
		return DISABLE.toString();
	}

	/**
	 * @return list of values for protocol editor
	 */
	public static String[] getListOfProtocolModes() {
		// The protocol editor list leaves out PREF_DEFAULT.
		return new String[] { ENABLE.toString(), DISABLE.toString() };
	}

	/**
	 * @return list of values for operation editor
	 */
	public static String[] getListOfOperationEditorModes() {
		// PREF_DEFAULT is offered only in the operation editor list, where it comes first.
		return new String[] { PREF_DEFAULT.toString(), ENABLE.toString(),
				DISABLE.toString() };
	}

	/**
	 * @param me
	 *            String representation of the enum
	 * @return the enum, or null if not valid
	 */
	public static BCSFNotifyConstant fromString(String me) {
		// Accepts all three values, including PREF_DEFAULT, whichever editor the string came from;
		// unknown strings yield null.
		if (cmp(ENABLE, me)) {
			return ENABLE;
		} else if (cmp(DISABLE, me)) {
			return DISABLE;
		} else if (cmp(PREF_DEFAULT, me)) {
			return PREF_DEFAULT;
		} else {
			return null;
		}
	}

	public static void iniz(IConfigSchema x) {
		ENABLE.set(x, STYPE, "CID_ENABLE");
		DISABLE.set(x, STYPE, "CID_DISABLE");
		PREF_DEFAULT.set(x, STYPE, "CID_PREF_DEF");
	}

	private BCSFNotifyConstant() {
		super();
	}
}
