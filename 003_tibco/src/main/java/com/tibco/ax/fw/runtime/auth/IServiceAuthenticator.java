package com.tibco.ax.fw.runtime.auth;

import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Service level authenticator, attached to a service and bound to it when built.
 */
public interface IServiceAuthenticator {

	/**
	 * Authenticates with the props given when the authenticator was built.
	 */
	public void authenticate(BCTrace trace) throws AuthenticationException;

	/**
	 * Authenticates with the given props, or with the ones given when built if props is null.
	 */
	public void authenticate(AuthProps props, BCTrace trace) throws AuthenticationException;

	/**
	 * Authenticates the service when it is built, before its handler has named the partners.
	 */
	public void authenticate(AuthProps props, AbstractService svc, BCTrace trace) throws AuthenticationException;
}
