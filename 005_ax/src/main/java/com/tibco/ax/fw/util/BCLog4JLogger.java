package com.tibco.ax.fw.util;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * This class extends the Log4j Logger; instances are created
 * through {@link BCLog4JFactory}.
 *
 */
public class BCLog4JLogger extends Logger {

	
	public static String FQCN = BCLog4JLogger.class.getName() + ".";
	
	/** Constructor for BCLog4JLogger 
	 * 
	 * @param name see {@link Logger}
	 */
	public BCLog4JLogger(String name){
		super(name);	
	}
	
   
	/**
	 * Gets the category
	 * @param name
	 * @return the category
	 */
	public static Category getInstance(String name) {
		      // Passing the factory makes Log4j create a BCLog4JLogger for a new name. An existing
		      // logger is returned as it is.
		      return Logger.getLogger(name, sFactory);
	   }

		/**
		 * Gets the Logger
		 * @param name
		 * @return the logger
		 */
		public static Logger getLogger(String name) {
		      return Logger.getLogger(name, sFactory);
		   }

		/**
		 * Declared after the methods but set when the class loads, before either method can run.
		 */
		private static BCLog4JFactory sFactory = new BCLog4JFactory();

}
