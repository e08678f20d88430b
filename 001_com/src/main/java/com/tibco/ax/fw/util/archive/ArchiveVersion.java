package com.tibco.ax.fw.util.archive;

/**
 * Track the current version of the docstore external interface.
 */
public final class ArchiveVersion {
	
	/**
	 * Product Name
	 */
	public final static String product = "TIBCO BusinessConnect Configuration Store";
	
	public final static String version = "7.4.0";
	public final static String build = "028";
	public final static String buildDate = "2024-01-17";
	
	/**
	 * @return The String that holds the version with the product name, 
	 * related information like builddate etc
	 */
	public static String getVersion() {
	    return product + " Version " + version + "." + build + ", " + buildDate;
	}
	
	/**
	 * Method to return version information on the tool
	 * @param argv
	 */
	public static void main(String[] argv) {
	    // Prints the same one-line string that getVersion returns.
	    System.out.println( ArchiveVersion.getVersion());
	}
}
