// Stand-in for the administration server's com.tibco.pof.authorization.AuthorizationDomain: the entry to the domain's users.
package com.tibco.pof.authorization;

import com.tibco.pof.authorization.build.MutableAuthDomain;

public final class AuthorizationDomain {
    private static final MutableAuthDomain sDomain = new MutableAuthDomain();

    private AuthorizationDomain() {
    }

    public static AuthDomain instance() {
        return sDomain;
    }

    public static MutableAuthDomain getMutableDomain() {
        return sDomain;
    }
}
