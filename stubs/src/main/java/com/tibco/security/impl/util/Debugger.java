// Stand-in for the maker's security library diagnostics (com.tibco.security.impl.util.Debugger).
package com.tibco.security.impl.util;

import java.security.Provider;
import java.security.Security;

public class Debugger {

	/** Names and versions of the installed JCA providers, in preference order. */
	public static String getSecurityProviderInfo() {
		StringBuilder sb = new StringBuilder();
		for (Provider p : Security.getProviders()) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(p.getName()).append(' ').append(p.getVersion());
		}
		return sb.toString();
	}
}
