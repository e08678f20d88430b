package com.tibco.ax.fw.runtime.bcws.impl;

/** WSSE UsernameToken Authentication User instance.
 */
public class UserAuthentication extends AbstractUserAuthentication {

	/**
	 * Set once by the constructor, which does not check it for null.
	 */
	protected IBAbstractWSHandler mHandler;
	
	/** Constructor.
	 * @param handler Handler for the Password Retriever
	 */
	public UserAuthentication(IBAbstractWSHandler handler) {
		mHandler = handler;
	}

}
