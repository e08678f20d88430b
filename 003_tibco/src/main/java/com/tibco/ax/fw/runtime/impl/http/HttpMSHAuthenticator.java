/*
 * Checks an inbound HTTP-family request against the participant configuration. The constructor
 * stores default credentials and the service whose message context supplies the from and to
 * participants, the transport type and the config reader. authenticate finds the protocol binding
 * between the two participants and picks the inbound transport that matches the request's
 * transport type from the receiving participant's view. Only when that transport has HTTP basic
 * authentication turned on does it compare the supplied user name and password with the
 * transport's trusted user.
 */
package com.tibco.ax.fw.runtime.impl.http;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.IServiceAuthenticator;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.StringUtil;

/**
 * HTTP MSH authenticator impl. Uses only username/password.
 */
public class HttpMSHAuthenticator implements
        IServiceAuthenticator {

    private AuthProps props;

    private AbstractService svc;

    public HttpMSHAuthenticator(AuthProps props, AbstractService svc)
            throws AuthenticationException {
        // Only svc is required. props may be null, in which case credentials must be passed to
        // each authenticate call when basic authentication is on.
        if (svc == null) {
            throw new AuthenticationException("Authenticator not initialized");
        }
        this.props = props;
        this.svc = svc;
    }

    public void authenticate(BCTrace trace) throws AuthenticationException {
        authenticate(null, trace);
    }

    public void authenticate(AuthProps props, BCTrace trace)
            throws AuthenticationException {
        // Credentials passed in take precedence; null falls back to those given to the
        // constructor, which is what the one-argument overload relies on.
        props = props == null ? this.props : props;

        IParticipant from = this.svc.getMessageContext().getFromParticipant();
        IParticipant to = this.svc.getMessageContext().getToParticipant();

        if (from == null || to == null) {
            throw new AuthenticationException("Missing authentication properties");
        }

        String type = svc.getMessageContext().getTransportType();

        IProtocolBinding pb = svc.getMessageContext().getConfigReader()
                .getProtocolBinding(from, to);

        // A missing binding or view leaves http null, which ends in the RuntimeException below.
        IProtocolBindingView hv = pb == null ? null : pb.getView(to);

        IHttpTransport http = null;
        // Example: type "AS2_HTTPS" selects the HTTPS inbound transport. HTTPSCA is matched on the
        // literal string, and any other type selects nothing.
        if (hv != null) {
            if (BCTransportType.HTTP.toString().equals(type)
                    || BCTransportType.AS2_HTTP.toString().equals(type)) {
                http = (IHttpTransport) hv.getInboundTransportByType(BCTransportType.HTTP);
            } else {
                if (BCTransportType.HTTPS.toString().equals(type)
                        || BCTransportType.AS2_HTTPS.toString().equals(type)) {
                    http = (IHttpTransport) hv.getInboundTransportByType(BCTransportType.HTTPS);
                } else {
                    if ("HTTPSCA".equals(type)) {
                        http = (IHttpTransport) hv.getInboundTransportByType(BCTransportType.HTTPSCA);
                    }
                }
            }
        }

        // This is a RuntimeException rather than an AuthenticationException, so handlers declared
        // for AuthenticationException alone do not catch it.
        if (http == null) {
            throw new RuntimeException("No inbound " + type
                    + " transport defined for participant " + to.getName());
        }

        // With basic authentication off, the method returns without checking any credentials.
        if (http.getUserHttpBasicAuthentication()) {

            if (props == null) {
                throw new AuthenticationException("Missing authentication credentials");
            }
            IUser u = http.getTrustedUser();
            String name = u == null ? null : u.getDisplayName();
            String pwd = u == null ? null : u.getPassword();
            // The credentials are cast to UserPwdProps, which matches the user/password scheme
            // returned by wantSchemeForTransport.
            UserPwdProps p = (UserPwdProps) props;
            String userName = p.getUser();
            String password = p.getPassword();
            // Fails when no trusted user is configured, or when either the name or the password
            // differs from the supplied value.
            boolean foundUser = u != null
                    && StringUtil.equals(name, userName)
                    && StringUtil.equals(pwd, password);

            if (!foundUser) {
                AuthenticationException aex = new AuthenticationException(
                        "User " + userName
                        + " failed to authenticate");
                String realm = http.getRealm();
                // A null or empty realm is left unset on the exception.
                if (realm != null
                        && !realm.equals("")) {
                    aex.setRealm(realm);
                }
                throw aex;
            }
        }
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
        throw new AuthenticationException("Authentication failed: "
                + ex.getMessage());
    }

    /**
     * Does nothing, so a call through this overload accepts every request.
     */
    public void authenticate(AuthProps props, AbstractService svc,
            BCTrace trace) throws AuthenticationException {
    }

}
