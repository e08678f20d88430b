package com.tibco.ax.fw.runtime.bcws.impl;

import javax.security.auth.callback.CallbackHandler;

/**
 * A CallbackHandler that also holds a user name, password and IPasswordRetriever. Implementations
 * decide how these answer the callbacks passed to handle.
 */
public interface IBCSecCallbackHandler extends CallbackHandler {

  /**
   * Set the password of this callback
   */
  public void setPassword(String password);

  /**
   * Get the password of this callback
   */
  public String getPassword();

  /**
   * Set the userName of this callback
   */
  public void setUserName(String userName);

  /**
   * Get the userName of this callback
   */
  public String getUserName();

  /**
   * To set the password retriever of this handle
   * 
   * @param passwordCache
   */
  public void setPasswordRetriever(IPasswordRetriever passwordCache);

  /**
   * Get the password retriever of this handle
   */
  public IPasswordRetriever getPasswordRetriever();

}
