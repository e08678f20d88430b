/*
 * Lists the receipt request options NONE, SIGNED and UNSIGNED as singletons, with helpers to list
 * and parse them and to register each with a schema under ASxRequestReceiptType.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public final class BCSmtpConstant extends BCEnumeration {

	public static final BCSmtpConstant NONE = new BCSmtpConstant();
	
	public static final BCSmtpConstant SIGNED = new BCSmtpConstant();

	public static final BCSmtpConstant UNSIGNED = new BCSmtpConstant();

	private static final String STYPE1 = "ASxRequestReceiptType";

	
	/**
	 * NONE comes first here and is also the value getDefaultMethodAsString returns.
	 */
	public static String[] getListOfRequestReceiptMethods() {
		return new String[] {NONE.toString(), 
				   		 	 SIGNED.toString(), 
				   		 	 UNSIGNED.toString()};
	}
	
	public static String getDefaultMethodAsString() {
		return BCSmtpConstant.NONE.toString();
	}

	public static BCSmtpConstant fromString(String string) {
		if (cmp(NONE, string)) return NONE;
		if (cmp(SIGNED, string)) return SIGNED;
		if (cmp(UNSIGNED, string)) return UNSIGNED;
		// default
		return null;
	}

	public static void iniz(IConfigSchema xsd) {
		NONE.set(xsd, STYPE1, "CID_N");
		SIGNED.set(xsd, STYPE1, "CID_S");
		UNSIGNED.set(xsd, STYPE1, "CID_U");
	}

	/**
	 * Unlike the sibling constant classes, this constructor is protected, which in Java also lets
	 * other classes of the same package create further instances.
	 */
	protected BCSmtpConstant() {
		super();
	}
}
