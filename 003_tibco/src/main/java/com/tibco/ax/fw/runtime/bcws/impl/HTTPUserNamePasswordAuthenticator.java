/*
 * Checks a user name and password, set through the setters, against the password supplied by an
 * IPasswordRetriever, which must be set first.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.runtime.impl.AuthenticationException;

import java.security.MessageDigest;

public class HTTPUserNamePasswordAuthenticator implements IUserNamePasswordAuthenticator {

  private String userName;

  private String password;
  private IPasswordRetriever mPasswordRetriever;

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Returns true only when the stored password and this.password are both non-null and equal as
   * UTF-8 bytes, and false on a mismatch or a null this.password. Every failure, including a null
   * stored password or a missing retriever, becomes an AuthenticationException with an empty
   * message.
   */
  public boolean authenticator() throws AuthenticationException {
    try {
      String pwd = mPasswordRetriever.getPassword(userName);
      if (pwd == null) {
    	String errorMsg;
    	String errorCode = Utils.getErrorCode("BCWS-193502");
        String params[] = {userName};
        errorMsg = Utils.getErrorDescription("BCWS-193502",params);
        throw new BCWsException(errorCode, errorMsg, null, errorMsg, null); 
      }
      if (this.password != null
          && MessageDigest.isEqual(pwd.getBytes("UTF-8"),
              this.password.getBytes("UTF-8")))
        return true;
      return false;
    } catch (Exception e) {
      throw new AuthenticationException("");
    }

  }

  public IPasswordRetriever getPasswordRetriever() {
    return mPasswordRetriever;
  }

  public void setPasswordRetriever(IPasswordRetriever passwordRetriever) {
    this.mPasswordRetriever = passwordRetriever;
  }
}
