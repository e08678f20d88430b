/*
 * Creates BaseTunnelLogger instances. Loading this class first removes every appender from the
 * log4j root logger, so root output needs appenders attached after that.
 */
package com.tibco.ax.fw.webengine.tunnelbroker.logger;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

public class TunnelLoggerFactory {

	static {
		// removing default appenders
		LogManager.getRootLogger().removeAllAppenders();
	}

	public static ITunnelLogger getTrace(String serviceName) throws Exception {
		return new BaseTunnelLogger(serviceName);
	}

	public static ITunnelLogger getTrace(String serviceName, Level l) throws Exception {
		return new BaseTunnelLogger(serviceName, l);
	}

}
