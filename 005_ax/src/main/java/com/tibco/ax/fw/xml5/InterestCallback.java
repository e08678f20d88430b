package com.tibco.ax.fw.xml5;

/**
 * Called by StreamSink for each text value whose path is registered as of interest; the value
 * returned replaces the one in the document.
 */
public interface InterestCallback {
	public String onInterest(String path, String nodeval);
}
