/*
 * Supplies JavaMail with the user name and password given at construction, returning them for
 * every authentication request.
 */
package com.tibco.ax.ebms3.mime;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class EBMS3Authenticator extends Authenticator {
	private String mUser;
	private String mPwd;
	
	public EBMS3Authenticator(String user, String pwd) {
		mUser = user;
		mPwd = pwd;
	}

	protected PasswordAuthentication getPasswordAuthentication(){
		return new PasswordAuthentication(mUser, mPwd);
    }
}
