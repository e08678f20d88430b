// Stand-in for the maker's S/MIME library entry point (com.tibco.security.smime.SMIME).
package com.tibco.security.smime;

import javax.mail.internet.MimeBodyPart;

public class SMIME {

	private static final PKCS7Util sUtil = new PKCS7Util();

	/** A new empty MIME body part for the callers to fill. */
	public static MimeBodyPart createBodyPart() {
		return new MimeBodyPart();
	}

	public static PKCS7Util getPKCS7Util() {
		return sUtil;
	}
}
