package com.tibco.ax.fw.runtime.auth;

import com.tibco.ax.fw.cfg.uac.IUser;

/**
 * Result of the database authentication source: the rights are those stored with the user.
 */
public class DbAuthResult extends LdapAuthResult {

	private IUser mUser;

	public DbAuthResult(boolean authenticated, IUser user) {
		super(authenticated, (user == null) ? null : user.getRightsMap());
		mUser = user;
	}

	public IUser getUser() {
		return mUser;
	}
}
