package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.util.BCRuntimeException;

/**
 * Thrown when object names are used repetitively
 */
public class BCNameUsedException extends BCRuntimeException {
	public BCNameUsedException(String name) {
		// The name is embedded as given, e.g. "Name: orders already used".
		super("Name: " + name + " already used");
	}
}
