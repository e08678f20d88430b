// Stand-in for the maker's security library exception (com.tibco.security.AXSecurityException).
package com.tibco.security;

public class AXSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public AXSecurityException() {
		super();
	}

	public AXSecurityException(String msg) {
		super(msg);
	}

	public AXSecurityException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public AXSecurityException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
