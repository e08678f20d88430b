/*
 * Static helper that authenticates an external user for the given repository and tpName by passing
 * the credentials straight to LdapAuthHelper, letting LdapAuthException reach the caller.
 */
package com.tibco.ax.fw.caqh.util;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.runtime.auth.IAuthResult;
import com.tibco.ax.fw.runtime.auth.LdapAuthException;
import com.tibco.ax.fw.runtime.auth.LdapAuthHelper;

public class CAQHUtils {

	public static IAuthResult authenticateExternalUsers(IRepository repo,
			String tpName, String userName, String password)
			throws LdapAuthException {
		return LdapAuthHelper
				.authenticateExternal(repo, tpName, userName, password);
	}

}
