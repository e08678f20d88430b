/*
 * Module tagged TYPE_UAC that holds a user array, which is null when built with no argument.
 */
package com.tibco.ax.fw.util.cfgix.modules;

import com.tibco.ax.fw.cfg.uac.IUser;

public class UAC extends IXModule {
	private IUser[] users = null;

	public UAC() {
		this(null);
	}

	public UAC(final IUser[] users) {
		setType(IXModule.TYPE_UAC);
		this.users = users;
	}

	public IUser[] getUsers() {
		return this.users;
	}
}
