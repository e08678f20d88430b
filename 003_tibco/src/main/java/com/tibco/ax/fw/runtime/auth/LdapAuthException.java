package com.tibco.ax.fw.runtime.auth;

/**
 * Failure of an authentication source. The error code tells the caller what to do: 0 source
 * unavailable or internal error, 1 user unknown or not valid for this source (the next source may
 * be tried), 2 wrong password, -1 internal failure still to be mapped by the caller.
 */
public class LdapAuthException extends Exception {

	private static final long serialVersionUID = -4411935735219826602L;

	private int mErrorCode;

	public LdapAuthException(int errorCode, String msg) {
		super(msg);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}
}
