// Stand-in for the maker's SSL library constants (com.tibco.security.ssl.SSLConstants): the cipher suite codes the program uses, and the JSSE suites they stand for.
package com.tibco.security.ssl;

import java.util.HashMap;
import java.util.Map;

public class SSLConstants {

	private static final Object[] SUITES = {
		0x01, "SSL_RSA_WITH_NULL_MD5",
		0x02, "SSL_RSA_WITH_NULL_SHA",
		0x03, "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
		0x04, "SSL_RSA_WITH_RC4_128_MD5",
		0x05, "SSL_RSA_WITH_RC4_128_SHA",
		0x06, "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
		0x07, "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
		0x08, "SSL_RSA_WITH_DES_CBC_SHA",
		0x09, "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
		0x14, "TLS_RSA_WITH_AES_128_CBC_SHA",
		0x15, "TLS_RSA_WITH_AES_256_CBC_SHA",
		0x64, "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
		0x65, "SSL_DHE_RSA_WITH_DES_CBC_SHA",
		0x66, "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
		0x78, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
		0x79, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
		0xD2, "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
		0xD3, "SSL_DHE_DSS_WITH_DES_CBC_SHA",
		0xD4, "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
		0xDC, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
		0xDD, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
	};

	private static final Map<Integer, String> sNames = new HashMap<Integer, String>();
	private static final Map<String, Integer> sCodes = new HashMap<String, Integer>();

	static {
		for (int i = 0; i < SUITES.length; i += 2) {
			sNames.put((Integer) SUITES[i], (String) SUITES[i + 1]);
			sCodes.put((String) SUITES[i + 1], (Integer) SUITES[i]);
		}
	}

	public static String getSuiteName(int code) {
		String n = sNames.get(code);
		if (n == null)
			throw new IllegalArgumentException("Unknown cipher suite code: " + code);
		return n;
	}

	/** The code of a JSSE suite: its own, or that of the RSA suite of the same strength. */
	static int getSuiteCode(String jsseName) {
		Integer c = sCodes.get(jsseName);
		if (c != null)
			return c;
		switch (strength(jsseName)) {
		case 256:
			return 0x15;
		case 168:
			return 0x09;
		case 56:
			return 0x08;
		case 40:
			return 0x03;
		case 0:
			return 0x02;
		default:
			return 0x14;
		}
	}

	/** Bits of the suite's bulk cipher key, read from its name. */
	static int strength(String name) {
		String n = name.toUpperCase();
		if (n.contains("_NULL"))
			return 0;
		if (n.contains("EXPORT") || n.contains("_40_"))
			return 40;
		if (n.contains("3DES"))
			return 168;
		if (n.contains("_DES_") || n.contains("DES_CBC"))
			return 56;
		if (n.contains("_256") || n.contains("CHACHA20"))
			return 256;
		return 128;
	}

	static int strengthOfCode(int code) {
		return strength(getSuiteName(code));
	}
}
