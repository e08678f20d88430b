/*
 * Exposes an issued token's proof token, assertion and assertion ID as strings, each allowed to
 * throw.
 */
package com.tibco.ax.fw.saml.sbr;

public interface ISTMClient {

  public abstract String getProofTokenAsString() throws Exception ;

  public abstract String getAssertionAsSring() throws Exception ;

  public abstract String getAssertionId() throws Exception ;

}
