/*
 * Sends each log call to whichever sink is set. The name constructor sets only the tracer from
 * TracerFactory, and the Logger constructor sets only the log4j logger. Each write method checks
 * both sinks for null. The level checks ask the tracer first, then the logger, and return false
 * when neither is set. Both constructors are package-private, so only this package can create
 * instances.
 */
package com.tibco.ax.fw.webengine.tunnelbroker.logger;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TunnelTrace implements ITunnelTrace {
	
	private Logger logger;
	private BCTrace bctrace;
	
	TunnelTrace(String name) {
		bctrace = TracerFactory.getTracer();
		// Writes "Initializing Tunneling Service tracer: <name>" at debug level as soon as the
		// tracer is obtained.
		bctrace.debug(this.header() + ": " + name);
	}
	
	TunnelTrace(Logger logger) {
		this.logger = logger;
	}
	
	@Override
	public void debug(String s) {
		if(bctrace != null)
			bctrace.debug(s);
		if(logger != null)
			logger.debug(s);
	}

	@Override
	public void debug(String s, Throwable t) {
		// The tracer gets only the message; the Throwable reaches only the log4j logger.
		if(bctrace != null)
			bctrace.debug(s);
		if(logger != null)
			logger.debug(s,t);
	}

	@Override
	public void warn(String s) {
		if(bctrace != null)
			bctrace.warn(s);
		if(logger != null)
			logger.warn(s);		
	}

	@Override
	public void warn(String s, Throwable t) {
		if(bctrace != null)
			bctrace.warn(s);
		if(logger != null)
			logger.warn(s,t);	
	}
	
	@Override
	public void info(String s) {
		if(bctrace != null)
			bctrace.info(s);
		if(logger != null)
			logger.info(s);	
	}

	@Override
	public void info(String s, Throwable t) {
		if(bctrace != null)
			bctrace.info(s);
		if(logger != null)
			logger.info(s,t);	
	}

	@Override
	public void error(String s) {
		if(bctrace != null)
			bctrace.error(s);
		if(logger != null)
			logger.error(s);	
	}

	@Override
	public void error(String s, Throwable t) {
		if(bctrace != null) {
			bctrace.error(s);
			// This is the only overload that also passes the Throwable to the tracer, as a second
			// separate call.
			bctrace.error(t);
		}
		
		if(logger != null)
			logger.error(s,t);		
	}

	@Override
	public void fatal(String s) {
		if(bctrace != null)
			bctrace.fatal(s);
		if(logger != null)
			logger.fatal(s);	
	}

	@Override
	public void fatal(String s, Throwable t) {
		if(bctrace != null)
			bctrace.fatal(s);
		if(logger != null)
			logger.fatal(s,t);			
	}

	@Override
	public boolean isDebug() {
		if(bctrace != null)
			return bctrace.isDebug();
		if(logger != null)
			return logger.isEnabledFor(Level.DEBUG);
		return false;
	}

	@Override
	public boolean isFatal() {
		if(bctrace != null)
			return bctrace.isFatal();
		if(logger != null)
			return logger.isEnabledFor(Level.FATAL);
		return false;
	}

	@Override
	public boolean isError() {
		if(bctrace != null)
			return bctrace.isError();
		if(logger != null)
			return logger.isEnabledFor(Level.ERROR);
		return false;
	}

	@Override
	public boolean isWarn() {
		// The tracer's warn check is named isWarning, unlike the other levels.
		if(bctrace != null)
			return bctrace.isWarning();
		if(logger != null)
			return logger.isEnabledFor(Level.WARN);
		return false;
	}

	@Override
	public boolean isInfo() {
		if(bctrace != null)
			return bctrace.isInfo();
		if(logger != null)
			return logger.isEnabledFor(Level.INFO);
		return false;
	}
	
	private String header() {
		return "Initializing Tunneling Service tracer";
	}
}
