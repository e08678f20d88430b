package com.tibco.ax.fw.runtime.auth;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Transport level authenticator. The runtime asks it which scheme it wants, fetches the props for
 * that scheme from the transport, and hands them to authenticate. A failure to fetch the props is
 * passed to receiveError.
 */
public interface IAuthenticator {

	public void authenticate(AuthProps props, AbstractService svc, BCTrace trace)
			throws AuthenticationException;

	public AuthScheme wantSchemeForTransport(BCTransportType transport, boolean inbound);

	public void receiveError(Throwable error, BCTrace trace) throws AuthenticationException;
}
