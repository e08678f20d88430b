/*
 * Holds fixed version, build and build-date strings, joins them into one label, and prints that
 * label after a product prefix when run as a program.
 */
package com.tibco.ax.fw.cfg;

public final class ConfigStoreVersion {
	public static
	final String version = "6.2.0";

	public static
	final String build = "V19";

	public static
	final String buildDate = "2014-07-31";

	/**
	 * Returns this version's full string representation.
	 */
	public static
	String getVersion() {
		// The parts are always joined in the fixed order version, build, date, with no checks on
		// their content.
		return "version "+version+", build "+build+", "+buildDate;
	}

	public static
	void main(String argv[]) {
		System.out.println("TIBCO Software Inc. BusinessConnect ConfigStore "+getVersion());
	}
}
