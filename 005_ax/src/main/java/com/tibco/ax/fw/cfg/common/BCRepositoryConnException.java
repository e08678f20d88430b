package com.tibco.ax.fw.cfg.common;

/**
 * Thrown when we fail to establish a connection towards the repository
 */

public class BCRepositoryConnException extends BCObjectModelException {

	/**
	 * Wraps a cause only; there is no message-only constructor.
	 */
	public BCRepositoryConnException(Exception e) {
		super(e);
	}

}
