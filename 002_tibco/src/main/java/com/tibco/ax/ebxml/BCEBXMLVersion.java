/*
 * Holds the plugin's version, build and build-date constants and joins them into one string, which
 * main prints to standard output.
 */
package com.tibco.ax.ebxml;

public final class BCEBXMLVersion
{
	public final static String version = "6.1.0";
	public final static String build = "V19";
	public final static String buildDate = "2015-08-25";

	public static String getVersion()
	{
	    return "version "+version+", build "+build+", "+buildDate;
	}

	public static void main(String[] argv)
	{
	    System.out.println("TIBCO Software Inc. BusinessConnect ebXML Protocol "+getVersion());
	}	
}
