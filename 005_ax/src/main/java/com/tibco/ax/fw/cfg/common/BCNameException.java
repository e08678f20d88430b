package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.util.BCRuntimeException;

/**
 * Thrown when object names are invalid
 */
public class BCNameException extends BCRuntimeException {
	/**
	 * Message is fixed and does not include the rejected name.
	 */
	public BCNameException() {
		super("Name: cannot be empty or \"unnamed\"");
	}
}
