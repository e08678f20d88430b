// Stand-in for the maker's security library set-up (com.tibco.security.TIBCOSecurity): records the vendor and installs the BouncyCastle provider.
package com.tibco.security;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TIBCOSecurity {

	private static volatile String sVendor = "j2se";

	public static synchronized void init(String vendor) throws AXSecurityException {
		if (vendor == null || vendor.length() == 0)
			throw new AXSecurityException("No security vendor given");
		provider();
		sVendor = vendor;
	}

	public static String getVendor() {
		return sVendor;
	}

	static synchronized Provider provider() {
		Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
		if (p == null) {
			p = new BouncyCastleProvider();
			Security.addProvider(p);
		}
		return p;
	}
}
