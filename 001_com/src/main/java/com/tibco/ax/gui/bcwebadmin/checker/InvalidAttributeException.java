/*
 * Exception whose constructors take a message, a wrapped cause, or both, and pass them straight to
 * BCRuntimeException.
 */
package com.tibco.ax.gui.bcwebadmin.checker;

import com.tibco.ax.fw.util.BCRuntimeException;

public class InvalidAttributeException extends BCRuntimeException {

	public InvalidAttributeException(String text, Exception subexception) {
		super(text, subexception);
	}

	public InvalidAttributeException(Exception subexception) {
		super(subexception);
	}

	public InvalidAttributeException(String message) {
		super(message);
	}
}
