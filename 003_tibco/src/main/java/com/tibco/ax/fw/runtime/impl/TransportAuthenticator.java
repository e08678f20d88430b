/*
 * Permissive IAuthenticator: authenticate accepts every call without checking anything, and
 * user/password is the requested scheme for every transport. receiveError rethrows authentication
 * errors as they are and wraps any other throwable in an AuthenticationException.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.IAuthenticator;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.util.BCTrace;

public class TransportAuthenticator implements IAuthenticator {

    public void authenticate(AuthProps props, AbstractService svc,
            BCTrace trace) throws AuthenticationException {
    }

    public AuthScheme wantSchemeForTransport(BCTransportType type,
            boolean inbound) {
        return AuthScheme.AUTH_USERPWD;
    }

    public void receiveError(Throwable ex, BCTrace trace)
            throws AuthenticationException {
        if (ex instanceof AuthenticationException) {
            throw (AuthenticationException) ex;
        }
        // Only the cause's message is kept; the original throwable is not attached to the new
        // exception.
        throw new AuthenticationException("Authentication failed: "
                + ex.getMessage());
    }

}
