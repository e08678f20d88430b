package com.tibco.ax.fw.runtime.util;

import com.tibco.ax.fw.util.BCTrace;

/**
 * The ScriptInterface components must implement this 
 * interface.
 */

public interface ScriptInterface {

	public void initialize(String scriptSrc, String[] scriptResources,
			final BCTrace trace) throws ScriptException;
	
	public String evaluate(Object lNavBean) throws ScriptException;
	
}
