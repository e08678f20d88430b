/*
 * Bundles a command vector with action and parameter maps; it keeps the references passed in, so
 * later changes to those collections show through the getters.
 */
package com.tibco.ax.fw.util.archive.protocols;

import java.util.HashMap;
import java.util.Vector;

public class ExecutePlan {
	private Vector mCommandList;
	private HashMap mActions;
	private HashMap mParams;
	
	public ExecutePlan(Vector cmds, HashMap actions, HashMap params) {
		mCommandList = cmds;
		mActions = actions;
		mParams = params;
	}
	
	public Vector getCommandList() {
		return mCommandList;
	}
	
	public HashMap getActions() {
		return mActions;
	}
	
	public HashMap getParams() {
		return mParams;
	}
}
