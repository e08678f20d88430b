/*
 * Turns an encoded string back into text by passing it and the pwdKey bytes to Crypto.undo. It
 * returns an empty string when the input is null or empty, or when Crypto throws
 * AXSecurityException.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;

import org.apache.commons.lang.StringUtils;

public class MIConvertText {

	private static final byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0 }; 
	private static byte[] pwdKey = key;

	private static String convertFrom(String text, byte[] keyBytes) {
		String ret = "";
		if (StringUtils.isNotEmpty(text)) {
			try {
				char[] chars = Crypto.undo(text, 1, keyBytes);
				ret = new String(chars);
			} catch (AXSecurityException e) {
				// leave ret empty
			}
		}
		return ret;
	}

	public static String convertFrom(String text) {
		return convertFrom(text, pwdKey);
	}
}
