// Stand-in for the maker's S/MIME library entry point (com.tibco.security.smime.SMIME).
package com.tibco.security.smime;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

public class SMIME {

	private static final PKCS7Util sUtil = new PKCS7Util();

	/**
	 * A new empty MIME body part for the callers to fill; bytes given as its content are kept as
	 * data of the given type, whatever the type (the mail library's text handlers take only text).
	 */
	public static MimeBodyPart createBodyPart() {
		return new MimeBodyPart() {
			public void setContent(Object o, String type) throws MessagingException {
				if (o instanceof byte[]) {
					setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) o, type)));
				} else {
					super.setContent(o, type);
				}
			}
		};
	}

	public static PKCS7Util getPKCS7Util() {
		return sUtil;
	}
}
