/*
 * Holds the archive tool's version, build and build-date strings as constants; getVersion joins
 * them into one line and main prints it after a product label.
 */
package com.tibco.ax.fw.util.archive;

public final class ArchiveVersion {
	public final static String version = "6.2.0"; 
	public final static String build = "V19"; 
	public final static String buildDate = "2014-07-31"; 
	
    public static String getVersion() {
    	return ("version " + version + ", build " + build + ", " + buildDate); 
    }
	
	public static void main(String[] argv) {
		System.out.println("Acme Corp. BusinessConnect Archive " + getVersion());
	}
}
