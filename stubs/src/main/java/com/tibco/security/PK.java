// Stand-in for the maker's security library private key holder (com.tibco.security.PK).
package com.tibco.security;

import java.io.Serializable;
import java.security.PrivateKey;

public class PK implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PrivateKey mKey;

	PK(PrivateKey key) {
		mKey = key;
	}

	public PrivateKey getPrivateKey() {
		return mKey;
	}
}
