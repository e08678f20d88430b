package com.tibco.ax.fw.runtime.socks.server;

import java.net.Socket;

/**
 * Checks credentials. The socket lets an implementation also take the client connection into
 * account.
 */
public interface UserValidation {
	/**
	 * Returns whether the user name and password is valid.
	 *
	 * @param userName
	 * @param password
	 */
	public boolean isUserValid(String userName, String password, Socket s);
}
