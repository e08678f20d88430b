package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.IAuthenticator;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Implementation of BCWS Authenticator. It use HTTP Basic auth object to
 * authenticate requests.
 */
public class BCWSAuthenticator implements IAuthenticator {

	/**
	 * Method to implemented Authentication. Happens only for an inbound
	 * message service with user/password properties.
	 * Throws Authentication exception, if authentication fails.
	 * 
	 * @see com.tibco.ax.fw.runtime.auth.IAuthenticator#authenticate(com.tibco.ax.fw.runtime.auth.props.AuthProps,
	 *      com.tibco.ax.fw.runtime.impl.AbstractService,
	 *      com.tibco.ax.fw.util.BCTrace)
	 */
	public void authenticate(AuthProps props, AbstractService svc, BCTrace trace)
			throws AuthenticationException {
		// Any other service type, or props that are not user/password, skip the check entirely;
		// only the trace line is written.
		if (svc instanceof IBMSHService) {
			MessageContext msgContext = ((IBMSHService) svc)
					.getMessageContext();
			if (msgContext instanceof IBMessageContext
					&& ((props instanceof UserPwdProps))) {
				UserPwdProps userPwd = (UserPwdProps) props;
				// The authenticator is looked up by user name, and the password must be set on it
				// before authenticator() runs.
				HTTPUserNamePasswordAuthenticator au = ((IBMSHService) svc)
						.getHTTPPasswordAuthenticator(userPwd.getUser());
				au.setPassword(userPwd.getPassword());
				try {
					if (!au.authenticator()) {
						throw new AuthenticationException(
								"Authorization failed");
					}
				} catch (BCWsException bce) {
					// Wraps BCWsException so callers only ever see AuthenticationException, with
					// the cause attached.
					throw new AuthenticationException("Authorization failed",
							bce);
				}
				trace.debug("set user and pws into messagecontext!");
			}
		}
		trace.debug("authenticate.");
	}

	/*
	 * Received error from authentication 
	 * @see com.tibco.ax.fw.runtime.auth.IAuthenticator#receiveError(java.lang.Throwable,
	 *      com.tibco.ax.fw.util.BCTrace)
	 */
	public void receiveError(Throwable error, BCTrace trace)
			throws AuthenticationException {

		// This only logs. The error is never rethrown, so this method does not throw.
		if (error instanceof AuthenticationException) {
			trace.debug("No HTTP Basic Authentication found in Http Heaser");
		}
	}

	/*
	 * Returns the AuthScheme needed for authentication, in our case it is AUTH_USERPWD
	 * @see com.tibco.ax.fw.runtime.auth.IAuthenticator#wantSchemeForTransport(com.tibco.ax.fw.cfg.common.BCTransportType,
	 *      boolean)
	 */
	public AuthScheme wantSchemeForTransport(BCTransportType transport,
			boolean inbound) {

		// Returns the same scheme for every transport and direction, whatever the arguments.
		return AuthScheme.AUTH_USERPWD;
	}
}
