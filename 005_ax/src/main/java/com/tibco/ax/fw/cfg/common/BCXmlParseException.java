package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.util.BCRuntimeException;

/**
 * Exception used when parsing config xml
 * 
 */
public class BCXmlParseException extends BCRuntimeException {

	/**
	 * Creates an instance of this exception
	 * 
	 * @param cause
	 */
	public BCXmlParseException(Throwable cause) {
		// Only the cause is passed up.
		super(cause);
	}
}
