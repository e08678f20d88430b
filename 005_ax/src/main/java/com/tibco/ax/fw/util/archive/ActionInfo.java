package com.tibco.ax.fw.util.archive;

/**
 * Plain holder with package-private fields and no accessors.
 */
public class ActionInfo {
	String mAction;
	String mExt;
	boolean bDump;		// mark the action if need to do db dump
	String mOpr; 		// opr on file - cleanup, mv, zip
	
	public ActionInfo (String action, boolean dmp, String ext, String op) {
		this.mAction = action;
		this.mExt = ext;
		this.bDump = dmp;
		this.mOpr = op;
	}
}
