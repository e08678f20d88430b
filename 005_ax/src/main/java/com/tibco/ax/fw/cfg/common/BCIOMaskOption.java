package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * Enumeration of File Mask operations
 */
public final class BCIOMaskOption extends BCEnumeration {
	public static final BCIOMaskOption FILEMASK = new BCIOMaskOption();

	public static final BCIOMaskOption SCRIPTS = new BCIOMaskOption();

	private static final String STYPE = "FileMaskOptionType";

	/**
	 * @return A string representation of the default enum
	 */
	public static String getDefaultAsString() {
		return FILEMASK.toString();
	}

	/**
	 * @return The list of valid enum values
	 */
	public static String[] getListOfOptions() {
		return new String[] { FILEMASK.toString(), SCRIPTS.toString() };
	}

	/**
	 * @param me
	 *            String representation of the enum
	 * @return the enum
	 */
	public static BCIOMaskOption fromString(String me) {
		// Returns null for unknown strings; FILEMASK is only the default through
		// getDefaultAsString, not here.
		if (cmp(FILEMASK, me)) {
			return FILEMASK;
		} else if (cmp(SCRIPTS, me)) {
			return SCRIPTS;
		} else {
			return null;
		}
	}

	/**
	 * Both options register under the shared FileMaskOptionType schema type.
	 */
	public static void iniz(IConfigSchema x) {
		FILEMASK.set(x, STYPE, "CID_IM");
		SCRIPTS.set(x, STYPE, "CID_US");
	}

	private BCIOMaskOption() {
		super();
	}
}
