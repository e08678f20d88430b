package com.tibco.ax.fw.cfg.common;

/**
 * Enumeration of valid operation types performed during installation of a KO
 */
public class BCInstallType extends BCEnumeration {
	// Install new domain
	public static final BCInstallType INSTALL = new BCInstallType("INSTALL");

	// Uninstall existing domain
	public static final BCInstallType UNINSTALL = new BCInstallType(
			"UNINSTALL");

	/**
	 * @param me
	 *            String representation of the enum
	 * @return the enum
	 */
	public static BCInstallType fromString(String me) {
		// UNINSTALL is tested before INSTALL; any other string yields null.
		if (cmp(UNINSTALL, me)) {
			return UNINSTALL;
		} else if (cmp(INSTALL, me)) {
			return INSTALL;
		} else {
			return null;
		}
	}

	/*
	 * Constructor
	 */
	private BCInstallType(String serialId) {
		super();
		// The id comes straight from the constructor argument instead of an iniz registration,
		// unlike the other enumerations here.
		mID = serialId;
	}
}
