package com.tibco.ax.fw.util;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * This class implements the category factory {@link org.apache.log4j.spi.LoggerFactory}
 * Allowing to create a category, represented as {@link Logger}
 */
public class BCLog4JFactory implements LoggerFactory {
	
	
	/**
	 * Construct new logger instance
	 * @param str - logger name
	 * @return a new BCLog4JLogger
	 */
	public Logger makeNewLoggerInstance(String str) 
	{
		// Log4j calls this for names first requested through this factory, so those loggers are
		// BCLog4JLogger instances.
		return new BCLog4JLogger(str);
	}

}
