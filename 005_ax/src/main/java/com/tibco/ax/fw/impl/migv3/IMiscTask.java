/*
 * Declares one task callback taking an untyped parameter object and an MIUtil.
 */
package com.tibco.ax.fw.impl.migv3;

public interface IMiscTask {
	void execute(Object params, MIUtil util);
}
