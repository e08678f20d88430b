package com.tibco.ax.gui.bcwebadmin.consoles.common;

import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.TracerFactory;

/**
 * Helpers shared by the administration consoles.
 */
public class UIUtils {

	/**
	 * Writes a debug message with the failure that caused it to the trace.
	 */
	public static void debug(String msg, Throwable t) {
		TracerFactory.getTracer().trace(BCTraceLevel.DEBUG, msg, t);
	}
}
