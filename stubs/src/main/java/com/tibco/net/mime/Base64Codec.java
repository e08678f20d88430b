// Stand-in for the maker's MIME library Base64 codec (com.tibco.net.mime.Base64Codec), handing on to commons-codec.
package com.tibco.net.mime;

public class Base64Codec {

	public static byte[] decodeBase64(String text) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(text);
	}
}
