package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.runtime.impl.AuthenticationException;

/** This interface defines the Username and Password authentication for WS-Security.
 */
public interface IUserNamePasswordAuthenticator {
	
	/** Performs the authentication.
	 * @return Returns true if the authentication has succeeded.
	 * @exception AuthenticationException if the authentication has not succeeded.
	 */
	public boolean authenticator() throws AuthenticationException;
	
	/** Returns the user name of the authenticated user.
	 * @return Returns the user name of the user authenticated.
	 */
	public String getUserName();
	
	/** Returns the password retriever which is used to retrieve the password, provided the username.
	 * @return Returns the password retriever
	 */
	public IPasswordRetriever getPasswordRetriever();
	
	/** Sets the password retriever used to retrieve the password.
	 * @see IPasswordRetriever#getPassword(java.lang.String)
	 * @param passwordRetriever
	 */
	public void setPasswordRetriever(IPasswordRetriever passwordRetriever);

}
