package com.tibco.ax.fw.runtime.impl;

/**
 * An authenticated user lacks the rights for the requested action (answered with 403).
 */
public class AuthorizationException extends GtwyException {

	static final long serialVersionUID = -3660197442387725806L;

	public AuthorizationException(String errorMsg) {
		super("403", errorMsg);
	}
}
