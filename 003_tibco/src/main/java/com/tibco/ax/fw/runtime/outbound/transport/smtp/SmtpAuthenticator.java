/*
 * Supplies a fixed user name and password to JavaMail whenever a session it is registered with
 * asks for authentication, such as an SMTP login.
 */
package com.tibco.ax.fw.runtime.outbound.transport.smtp;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class SmtpAuthenticator extends Authenticator
{

	private String mUser;
	private String mPwd;
	
	SmtpAuthenticator(String uname, String pwd)
	{
		mUser = uname;
		mPwd = pwd;
	}
	
    protected PasswordAuthentication getPasswordAuthentication() 
    {
    	return new PasswordAuthentication(mUser, mPwd);
    }
}
