// Stand-in for the maker's utility library Base64 (com.tibco.util.Base64), handing on to commons-codec.
package com.tibco.util;

public class Base64 {

	/** Base64 text of the bytes, on one line. */
	public static String encode(byte[] data) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
	}

	/** The bytes of Base64 text; line breaks and other white space are skipped. */
	public static byte[] decode(String text) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(text);
	}
}
