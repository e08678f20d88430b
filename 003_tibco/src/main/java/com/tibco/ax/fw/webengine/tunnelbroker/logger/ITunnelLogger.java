/*
 * Contract for getting a tracer by name.
 */
package com.tibco.ax.fw.webengine.tunnelbroker.logger;

public interface ITunnelLogger {
		
	public ITunnelTrace getTrace(String name);
	
}
