package com.tibco.ax.fw.runtime.impl;

/**
 * Authentication of a partner or user failed. The realm, when set, is sent back in the HTTP
 * Basic challenge.
 */
public class AuthenticationException extends Exception {

	static final long serialVersionUID = 2815305496322447019L;

	private String mRealm;

	public AuthenticationException(String errorMsg) {
		super(errorMsg);
	}

	public AuthenticationException(Throwable cause) {
		super(cause);
	}

	public AuthenticationException(String errorMsg, Throwable cause) {
		super(errorMsg, cause);
	}

	public String getRealm() {
		return mRealm;
	}

	public void setRealm(String realm) {
		mRealm = realm;
	}
}
