package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.util.BCRuntimeException;

// When non-recoverable program errors are found
public class BCInvariantException extends BCRuntimeException {
	/**
	 * Carries a message only; there is no constructor taking a cause.
	 */
	public BCInvariantException(String msg) {
		super(msg);
	}
}
