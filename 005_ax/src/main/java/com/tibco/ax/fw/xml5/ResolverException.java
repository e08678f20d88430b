package com.tibco.ax.fw.xml5;

import com.tibco.ax.fw.util.BCRuntimeException;

/**
 * <b>ResolverException</b> handles any problems that occur while locating a resource (schema/dtd).
 */
public class ResolverException extends BCRuntimeException {

	/**
	 * Constructor for ResolverException.
	 * @param msg
	 */
	public ResolverException(String msg) {
		super(msg);
	}

}
