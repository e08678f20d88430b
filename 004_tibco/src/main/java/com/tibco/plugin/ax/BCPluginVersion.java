/*
 * Holds version, build and build-date strings and formats them as "version V, build B, D". main
 * prints that line after the palette name.
 */
package com.tibco.plugin.ax;

public final class BCPluginVersion
{
	public static final String version = "_TIBCO_RELEASE_VERSION_";
	public static final String build   = "_TIBCO_BUILD_NUM_";
    public static final String buildDate ="_TIBCO_DATE_";

	 public static String getVersion()
    {
        return "version " + version + ", build " + build + ", " + buildDate;
    }

	public static void main(String argv[])
	{

		System.out.println("TIBCO Software Inc. BusinessConnect Palette " + getVersion());
	}
}
