/*
 * Logging contract with a plain method and a method taking a Throwable for each severity, plus
 * is-checks that let callers skip building messages for levels that are off.
 */
package com.tibco.ax.fw.webengine.tunnelbroker.logger;

/**
 * Interface for external component tracers.
 */
public interface ITunnelTrace {
	public void debug(String s);
	public void debug(String s, Throwable t);
	public void warn(String s);
	public void warn(String s, Throwable t);
	public void info(String s);
	public void info(String s, Throwable t);
	public void error(String s);
	public void error(String s, Throwable t);
	public void fatal(String s);
	public void fatal(String s, Throwable t);
	public boolean isDebug();
	public boolean isFatal();
	public boolean isError();
	public boolean isWarn();
	public boolean isInfo();
}
