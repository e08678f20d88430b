// Stand-in for the maker's security library settings helper (com.tibco.security.impl.util.SecFileUtil).
package com.tibco.security.impl.util;

import com.tibco.security.TIBCOSecurity;

public class SecFileUtil {

	/** The JCE provider the security library works with: BouncyCastle. */
	public static String getJCEProviderName() {
		try {
			TIBCOSecurity.init(TIBCOSecurity.getVendor());
		}
		catch (Exception e) {
			// the vendor is always set
		}
		return "BC";
	}
}
