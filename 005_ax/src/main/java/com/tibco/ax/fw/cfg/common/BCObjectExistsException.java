package com.tibco.ax.fw.cfg.common;

/**
 * Base class for "object exists"-like exceptions
 * 
 */
public class BCObjectExistsException extends BCObjectModelException {
	/**
	 * Message-only; no cause can be attached.
	 */
	public BCObjectExistsException(String msg) {
		super(msg);
	}
}
