/*
 * Adds a protocol name and a per-command ExecutePlan lookup to the vendor setup methods.
 */
package com.tibco.ax.fw.util.archive.protocols;

import com.tibco.ax.fw.util.archive.IActionSetup;

public interface IProtocolData extends IActionSetup {

	public String getName();
	
	public ExecutePlan getCommandActions(String cmd) throws Exception;
	
}
