package com.tibco.ax.fw.runtime.bcws.impl;

/** The interface definition for the Password Retriever used for WSSE username/password authentication.
 */
public interface IPasswordRetriever {
    
    /**
     * In LDAPUserPwdRetriever a null partner name means a system-defined user. Set partner,
     * username and password before authenticate().
     */
    public void setPartnerName(String pname);
    
    public void setUsername(String uname);
    
    public void setPassword(String pwd);
	
	public IBAbstractWSHandler getHandler();
	
	/** Retrieves the password for a user. 
	 * @param userName the username to locate the user
	 * @return The password.
	 */
	public String getPassword(String userName);
	
	/** Performs the authentication.
	 * @return Returns true if the authentication has succeeded.
	 * @exception BCWsException if the authentication has not succeeded.
	 */
	public boolean authenticate() throws BCWsException;
	
}
