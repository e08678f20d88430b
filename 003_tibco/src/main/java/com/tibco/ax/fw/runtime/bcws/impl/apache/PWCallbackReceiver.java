/*
 * Resolves WS-Security password callbacks. Each callback identifier is split into a partner name
 * and a user name, and the user name is recorded on the base receiver. The receiver's password
 * retriever then either supplies the stored password for the engine to check, or authenticates the
 * sent password itself. Which token usages are accepted depends on whether that retriever is a
 * ConfigStorePasswordRetriever.
 */
package com.tibco.ax.fw.runtime.bcws.impl.apache;

import com.tibco.ax.fw.runtime.bcws.impl.BCPWAbstractCallbackReceiver;
import com.tibco.ax.fw.runtime.bcws.impl.BCWsException;
import com.tibco.ax.fw.runtime.bcws.impl.ConfigStorePasswordRetriever;
import com.tibco.ax.fw.runtime.bcws.impl.IPasswordRetriever;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;

public class PWCallbackReceiver extends BCPWAbstractCallbackReceiver {

	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {

		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof WSPasswordCallback) {
				WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];

				String lUserName = pc.getIdentifer();
				String partnerName = null;
				// Splits on '#': "x#p1#u1" gives partner "p1" and user "u1", and "p1#u1" also
				// gives partner "p1" and user "u1". Any other part count keeps the whole
				// identifier as the user name and leaves the partner null.
				int indx = lUserName.indexOf("#");
				if (indx != -1) {
					String[] params = lUserName.split("#");
					String proxyAgentName = null;
					String tpName = null;
					if (params.length == 3) {
						partnerName = params[1];
						lUserName = params[2];
					} else if (params.length == 2) {
						partnerName = params[0];
						lUserName = params[1];
					}

				}
				setUserName(lUserName);

				IPasswordRetriever retr = getPasswordRetriever();

				if (retr instanceof ConfigStorePasswordRetriever) {
					// The lookup comes before the usage check, so a missing stored password fails
					// even an unknown-usage token with an IOException.
					String pwd = retr.getPassword(lUserName);
					if (pwd == null) {
						throw new IOException("password is empty");
					}
					else
					{
						if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN) {
							pc.setPassword(pwd);
						} else if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN_UNKNOWN) {
							retr.setPartnerName(partnerName);
							retr.setUsername(lUserName);
							retr.setPassword(pc.getPassword());
							if (retr.authenticate() == true) {
								// Returning here ends handle, so callbacks after an authenticated
								// one are not processed.
								return;
							} else {
								throw new BCWsException(0,
										"Failed to authenticate");
							}
						} else {
							throw new BCWsException(1,
									"Unsupported Security Token found");
						}
					}
				}
				else
				{
					if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN_UNKNOWN) {
							retr.setPartnerName(partnerName);
							retr.setUsername(lUserName);
							retr.setPassword(pc.getPassword());
							if (retr.authenticate() == true) {
								return;
							} else {
								throw new BCWsException(0,
										"Failed to authenticate");
							}
						} else {
							throw new BCWsException(1,
									"Unsupported Security Token found");
					}
				}

			} else {
				throw new UnsupportedCallbackException(callbacks[i],
						"Unrecognized Callback");
			}
		}
	}
}
