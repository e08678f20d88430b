/*
 * Inside this package the simple name IllegalStateException means this B2BException subclass,
 * since same-package types shadow java.lang ones.
 */
package com.tibco.ax.fw.webengine.monitor;

import com.tibco.ax.fw.util.B2BException;

/**
 * Indicates an internal inconsistency error
 */
public class IllegalStateException extends B2BException {
	
	public IllegalStateException(String text, Exception subexception) {
		super(text, subexception);
	}
	public IllegalStateException(Exception subexception) {
		super(subexception);
	}
	public IllegalStateException(String message) {
		super(message);
	}

}
