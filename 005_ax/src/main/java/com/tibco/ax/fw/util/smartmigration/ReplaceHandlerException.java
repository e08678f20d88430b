/*
 * Migration exception that can also carry the class name of a failing handler and its plugin info,
 * read back through getHandlerClass and getPluginInfo. Only the four-argument constructor sets
 * these two fields; the other constructors leave both null.
 */
package com.tibco.ax.fw.util.smartmigration;

import com.tibco.ax.fw.cfg.opns.IPluginInfo;

public class ReplaceHandlerException extends SmartMigrationException {

	private String handler;
	private IPluginInfo pi;
	
	public ReplaceHandlerException(String msg) {
		super(msg);
	}

	public ReplaceHandlerException(String msg, Throwable error) {
		super(msg, error);
	}
	
	public ReplaceHandlerException(String msg, String handler, IPluginInfo pi, Throwable error) {
		super(msg, error);
		this.handler=handler;
		this.pi=pi;
	}

	public ReplaceHandlerException(Throwable error) {
		super(error);
	}
	
	/**
	 * @return The failing handler class name 
	 */
	public String getHandlerClass() {
		return this.handler;
	}
	
	/**
	 * @return The failing handler plugin info
	 */
	public IPluginInfo getPluginInfo() {
		return this.pi;
	}

}
