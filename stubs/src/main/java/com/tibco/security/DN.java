// Stand-in for the maker's security library distinguished name (com.tibco.security.DN), over javax.security.auth.x500.X500Principal.
package com.tibco.security;

import java.io.Serializable;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class DN implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String mName;

	public DN(String name) {
		mName = new X500Principal(name).getName(X500Principal.RFC2253);
	}

	public DN(X500Principal p) {
		mName = p.getName(X500Principal.RFC2253);
	}

	public String getName() {
		return mName;
	}

	X500Principal getPrincipal() {
		return new X500Principal(mName);
	}

	public boolean equals(Object o) {
		if (!(o instanceof DN))
			return false;
		return getPrincipal().equals(((DN) o).getPrincipal());
	}

	public int hashCode() {
		return getPrincipal().hashCode();
	}

	public String toString() {
		return mName;
	}
}
