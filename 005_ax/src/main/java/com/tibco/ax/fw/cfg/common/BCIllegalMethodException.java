/*
 * Exception whose message is "Illegal call into method: " followed by the given method name.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.util.BCRuntimeException;

public class BCIllegalMethodException extends BCRuntimeException {
	public BCIllegalMethodException(String method) {
		super("Illegal call into method: " + method);
	}
}
