/*
 * Declares one no-argument setup method per database vendor, four in total.
 */
package com.tibco.ax.fw.util.archive;

public interface IActionSetup {
	public void setupMySQLActions();
	public void setupMSSQLActions();
	public void setupOracleActions();
	public void setupDb2Actions();
}
