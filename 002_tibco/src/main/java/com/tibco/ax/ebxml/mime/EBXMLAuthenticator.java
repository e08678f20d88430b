/*
 * Supplies the user name and password given at construction each time JavaMail asks this
 * authenticator for password authentication.
 */
package com.tibco.ax.ebxml.mime;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class EBXMLAuthenticator extends Authenticator {
	private String mUser;

	private String mPwd;

	public EBXMLAuthenticator(String user, String pwd) {
		mUser = user;
		mPwd = pwd;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(mUser, mPwd);
	}

}
