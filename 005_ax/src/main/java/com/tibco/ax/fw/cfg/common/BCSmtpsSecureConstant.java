/*
 * Lists the SMTPS security modes as singleton constants: NONE and STARTTLS, then SSLv3 and three
 * TLS versions. It has helpers to list their strings, parse a string back, and register each with
 * a configuration schema under SmtpsSecureTypes. All three helpers use the same order.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public final class BCSmtpsSecureConstant extends BCEnumeration {

	public static final BCSmtpsSecureConstant NONE = new BCSmtpsSecureConstant();

	public static final BCSmtpsSecureConstant STARTTLS = new BCSmtpsSecureConstant();
	
	public static final BCSmtpsSecureConstant SSLv3 = new BCSmtpsSecureConstant();

	public static final BCSmtpsSecureConstant TLSv1 = new BCSmtpsSecureConstant();
	
	public static final BCSmtpsSecureConstant TLSv1p1 = new BCSmtpsSecureConstant();
	
	public static final BCSmtpsSecureConstant TLSv1p2 = new BCSmtpsSecureConstant();

	private static final String STYPE = "SmtpsSecureTypes";

	private BCSmtpsSecureConstant() {
		super();
	}
	
	
	/**
	 * NONE is the default and also the first listed mode.
	 */
	public static String getDefaultAsString() {
		return NONE.toString();
	}

	public static String[] getListOfModes() {
		return new String[]{NONE.toString(), 
							STARTTLS.toString(),
							SSLv3.toString(),
							TLSv1.toString(),
							TLSv1p1.toString(),
							TLSv1p2.toString()};
	}

	/**
	 * Tries each constant in list order and returns null when none matches, rather than falling
	 * back to the default.
	 */
	public static BCSmtpsSecureConstant fromString(String string) {
		if (cmp(NONE, string)) return NONE;
		if (cmp(STARTTLS, string)) return STARTTLS;
		if (cmp(SSLv3, string)) return SSLv3;
		if (cmp(TLSv1, string)) return TLSv1;
		if (cmp(TLSv1p1, string)) return TLSv1p1;
		if (cmp(TLSv1p2, string)) return TLSv1p2;
		// default
		return null;
	}

	public static void iniz(IConfigSchema xsd) {
		NONE.set(xsd, STYPE, "CID_NONE");
		STARTTLS.set(xsd, STYPE, "CID_STARTTLS");
		SSLv3.set(xsd, STYPE, "CID_SSLv3");
		TLSv1.set(xsd, STYPE, "CID_TLSv1");
		TLSv1p1.set(xsd, STYPE, "CID_TLSv1p1");
		TLSv1p2.set(xsd, STYPE, "CID_TLSv1p2");
	}

}
