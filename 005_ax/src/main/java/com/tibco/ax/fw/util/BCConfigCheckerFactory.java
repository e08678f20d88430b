package com.tibco.ax.fw.util;

/**
 * This class provides default {@link IConfigChecker} implementation.
 *
 */
public class BCConfigCheckerFactory {	
	
	private static BCConfigChecker defaultChecker = null;
	
	/**
	 * Retrieve the default {@link IConfigChecker} object.
	 * 
	 * @return IConfigChecker
	 */
	public static IConfigChecker getDefaultChecker(){
		// Created on the first call and reused afterwards. The checker keeps no per-instance
		// state.
		return defaultChecker == null ? (defaultChecker = new BCConfigChecker()) : defaultChecker;
	}
}
