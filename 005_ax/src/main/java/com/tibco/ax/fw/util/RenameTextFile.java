package com.tibco.ax.fw.util;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;

import java.nio.charset.StandardCharsets;

/**
 * Reversible encoding of the passwords and tokens the product stores (user, LDAP and FTP
 * passwords, shared secrets, daemon logon events). It hands the work to the security
 * library's Crypto under the product's own key.
 */
public final class RenameTextFile {

	private static final int VERSION = 2;

	private static final byte[] KEY = RenameTextFile.class.getName().getBytes(StandardCharsets.US_ASCII);

	private RenameTextFile() {
	}

	/**
	 * @return the stored form of the clear characters
	 */
	public static String rename(char[] clear) throws AXSecurityException {
		return Crypto.rename(clear, VERSION, KEY);
	}

	/**
	 * @return the clear characters of a value made by rename
	 */
	public static char[] undo(String stored) throws B2BException, AXSecurityException {
		try {
			return Crypto.undo(stored, VERSION, KEY);
		} catch (AXSecurityException e) {
			throw new B2BException(e);
		}
	}
}
