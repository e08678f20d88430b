/*
 * Holds a service name and a level, ERROR by default, and hands out tracers by name. getTrace
 * builds a TunnelTrace. If that fails, it prints the stack trace and returns null.
 */
package com.tibco.ax.fw.webengine.tunnelbroker.logger;

import org.apache.log4j.Level;

public class BaseTunnelLogger implements ITunnelLogger {
	
	private String svcName;
	private Level level;
	
	private static final boolean BCTRACER_DRAIN = true;
	private static final String LOGDIR = "log";

	public BaseTunnelLogger(final String svcName) throws Exception {
		this(svcName, Level.ERROR);
	}
	
	public BaseTunnelLogger(final String svcName, Level level) throws Exception {
		this.svcName = svcName;
		this.level = level;
	}

	public String getServiceName() {
		return this.svcName;
	}

	@Override
	public ITunnelTrace getTrace(String name) {
		try {
			return new TunnelTrace(name);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
