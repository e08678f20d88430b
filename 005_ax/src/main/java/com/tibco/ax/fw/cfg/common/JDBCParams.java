/*
 * Plain holder for JDBC connection and pool settings whose public fields callers fill in directly.
 * params() packs the four connection values into an array in the same driver, url, user, password
 * order that BCPluginUninstaller passes to DBConnectionPoolManager.createConnection.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.util.DBConnectionPoolManager;

public class JDBCParams {

	public DBConnectionPoolManager pm;
	public String driver;
	public String url;
	public String uid;
	public String pwd;
	public int poolSz;
	public String vendor;
	public String dbType;
	public String db;
	public int txISO = -1; // -1: use the default setting
	public String tblPrefix;
	public String version;
	public String poolID;
	public boolean sqlLog;
	
	{
		// Runs for every new instance, so each one starts with the BC_ table prefix until a caller
		// overwrites it.
		tblPrefix = "BC_";
	}
	
	public String[] params() {
		String[] ret = new String[4];
		ret[0] = driver;
		ret[1] = url;
		ret[2] = uid;
		ret[3] = pwd;	
		return ret;
	}	
}
