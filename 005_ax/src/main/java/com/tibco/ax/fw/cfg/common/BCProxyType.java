package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * 
 * 
 *         Enumeration of possible proxy types
 */
public final class BCProxyType extends BCEnumeration {
	// Proxy HTTP
	public static final BCProxyType HTTP = new BCProxyType();

	// Proxy SOCKS X , where X is the socks version
	public static final BCProxyType SOCKS4 = new BCProxyType();
	public static final BCProxyType SOCKS5 = new BCProxyType();

	// Proxy FTP
	public static final BCProxyType FTP = new BCProxyType();

	// Proxy SMTP
	public static final BCProxyType SMTP = new BCProxyType();

	/**
	 * Schema type name used for all five proxy constants.
	 */
	private static final String STYPE = "ProxyCategoryType";

	/**
	 * @return The list of valid enum values
	 */
	public static String[] getListOfEnums() {
		// Each entry here must also be accepted by fromString and registered in iniz.
		return new String[] { HTTP.toString(), SOCKS4.toString(),
				SOCKS5.toString(), FTP.toString(), SMTP.toString() };
	}

	/**
	 * @param me
	 *            String representation of the enum
	 * @return enum
	 */
	public static BCProxyType fromString(String me) {

		// Returns null for anything other than the five proxy types.
		if (cmp(HTTP, me)) {
			return HTTP;
		} else if (cmp(SOCKS4, me)) {
			return SOCKS4;
		} else if (cmp(SOCKS5, me)) {
			return SOCKS5;
		} else if (cmp(FTP, me)) {
			return FTP;
		} else if (cmp(SMTP, me)) {
			return SMTP;
		} else {
			return null;
		}
	}

	/**
	 * SOCKS4 and SOCKS5 get separate identifiers, so they remain distinct values.
	 */
	public static void iniz(IConfigSchema x) {
		HTTP.set(x, STYPE, "CID_HTTP");
		SOCKS4.set(x, STYPE, "CID_SOCKS4");
		SOCKS5.set(x, STYPE, "CID_SOCKS5");
		FTP.set(x, STYPE, "CID_FTP");
		SMTP.set(x, STYPE, "CID_SMTP");
	}

	/*
	 * Constructor
	 */
	private BCProxyType() {
		super();
	}

}
