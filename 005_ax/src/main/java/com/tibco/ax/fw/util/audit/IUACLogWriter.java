/*
 * Declares a single call that writes a list of LogRecords against a repository and returns a
 * boolean, plus three operation names.
 */
package com.tibco.ax.fw.util.audit;

import com.tibco.ax.fw.cfg.factory.IRepository;

import java.util.List;

public interface IUACLogWriter
{
	public final static String CREATE = "create";
	public final static String UPDATE = "update";
	public final static String DELETE = "delete";
	
	public boolean writeLogs(IRepository dm, List<LogRecord> list);
}
