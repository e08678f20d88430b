package com.tibco.ax.fw.runtime.bcws.impl;

import javax.security.auth.callback.CallbackHandler;

/**
 * Base of the vendor password callback handlers used while processing a WS-Security header. It
 * holds the retriever the handler asks for passwords, and the user name found in the token.
 */
public abstract class BCPWAbstractCallbackReceiver implements CallbackHandler {

	private IPasswordRetriever mPasswordRetriever;
	private String mUserName;

	public IPasswordRetriever getPasswordRetriever() {
		return mPasswordRetriever;
	}

	public void setPasswordRetriever(IPasswordRetriever retriever) {
		mPasswordRetriever = retriever;
	}

	public String getUserName() {
		return mUserName;
	}

	protected void setUserName(String userName) {
		mUserName = userName;
	}
}
