package com.tibco.ax.fw.runtime.auth;

/**
 * Authentication schemes an authenticator may ask a transport for. Transports compare the
 * requested scheme by identity.
 */
public final class AuthScheme {

	/** Scheme not known; the transport hands out whatever props it has */
	public static final AuthScheme AUTH_UNKNOWN = new AuthScheme("UNKNOWN");
	/** User name and password */
	public static final AuthScheme AUTH_USERPWD = new AuthScheme("USERPWD");
	/** AS2 identities */
	public static final AuthScheme AUTH_AS2 = new AuthScheme("AS2");

	private final String mName;

	private AuthScheme(String name) {
		mName = name;
	}

	public String toString() {
		return mName;
	}
}
