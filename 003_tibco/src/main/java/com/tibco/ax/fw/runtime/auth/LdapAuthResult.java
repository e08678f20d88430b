package com.tibco.ax.fw.runtime.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Result of an authentication source that maps the user's groups to rights, kept as
 * protocol -> (right -> right). A null map means no rights were fetched.
 */
public class LdapAuthResult implements IAuthResult {

	private boolean mAuthenticated;
	private Map<String, Map<String, String>> mRights;
	private int mAuthSourceIndex = 0;

	public LdapAuthResult(boolean authenticated, Map<String, Map<String, String>> rights) {
		mAuthenticated = authenticated;
		mRights = rights;
	}

	public boolean authenticated() {
		return mAuthenticated;
	}

	public List<String> getRightsEnabled(String protocol) {
		List<String> list = new ArrayList<String>();
		Map<String, String> rights = (mRights == null) ? null : mRights.get(protocol);
		if (rights != null) {
			list.addAll(rights.keySet());
		}
		return list;
	}

	public int getAuthSourceIndex() {
		return mAuthSourceIndex;
	}

	public void setAuthSourceIndex(int index) {
		mAuthSourceIndex = index;
	}
}
