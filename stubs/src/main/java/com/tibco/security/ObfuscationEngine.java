// Stand-in for the maker's security library password obfuscator (com.tibco.security.ObfuscationEngine): a reversible encoding of stored passwords (this stand-in's own format, "#" + Base64).
package com.tibco.security;

import java.nio.charset.StandardCharsets;

public class ObfuscationEngine {

	private static final byte[] KEY = "com.tibco.security.ObfuscationEngine".getBytes(StandardCharsets.US_ASCII);

	public static String encrypt(char[] clear) throws AXSecurityException {
		String enc = Crypto.rename(clear, 0, KEY);
		return "#" + enc.substring(enc.indexOf('}') + 1);
	}

	public static char[] decrypt(String text) throws AXSecurityException {
		if (text == null || !text.startsWith("#"))
			throw new AXSecurityException("Not an obfuscated value");
		return new String(DeObfuscate(text.substring(1).getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8).toCharArray();
	}

	/** Decodes the text after the leading "#" and gives the clear UTF-8 bytes. */
	public static byte[] DeObfuscate(byte[] encoded) throws AXSecurityException {
		char[] c = Crypto.undo("{0}" + new String(encoded, StandardCharsets.US_ASCII), 0, KEY);
		return new String(c).getBytes(StandardCharsets.UTF_8);
	}
}
