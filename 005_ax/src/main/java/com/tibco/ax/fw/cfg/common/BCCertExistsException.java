/*
 * Security exception for a certificate that already exists; each constructor passes its message,
 * its cause or both to the parent.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.util.BCSecurityException;

public class BCCertExistsException extends BCSecurityException {

	public BCCertExistsException(String msg) {
		super(msg);
	}

	public BCCertExistsException(String msg, Exception cause) {
		super(msg, cause);
	}

	public BCCertExistsException(Exception cause) {
		super(cause);
	}

}
