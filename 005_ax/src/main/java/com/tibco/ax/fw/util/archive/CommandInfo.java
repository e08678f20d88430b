/*
 * Pairs a command string with a description and a boolean flag fixed at construction, exposed
 * read-only through three getters.
 */
package com.tibco.ax.fw.util.archive;

public class CommandInfo {
	String mCommand;
	String mDescription;
	boolean bCond;
	
	public CommandInfo(String c, String dsc, boolean b) {
		this.mCommand = c;
		this.mDescription = dsc;
		this.bCond = b;
	}

	public String getCommand() {
		return mCommand;
	}

	public String getDescription() {
		return mDescription;
	}
	
	public boolean isOk() {
		return bCond;
	}
	

}
