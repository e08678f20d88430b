// Stand-in for the administration server's com.tibco.pof.admindomain.AdministrationDomain: the entry to the administration domain, kept in this process.
package com.tibco.pof.admindomain;

import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.UserContext;

public final class AdministrationDomain {
    private static final MutableAdminDomain sDomain = new MutableAdminDomain(System.getProperty("tibco.admin.domain", "domain"));

    private AdministrationDomain() {
    }

    public static MutableAdminDomain getMutableDomain() {
        return sDomain;
    }

    /** The domain, for a user that is signed in. */
    public static MutableAdminDomain getMutableDomain(UserContext ctx) {
        boolean signedIn;
        try {
            signedIn = ctx != null && ctx.isAuthenticated();
        } catch (AuthenticationException e) {
            signedIn = false;
        }
        if (!signedIn) {
            throw new IllegalStateException("Not signed in to domain " + sDomain.getName());
        }
        return sDomain;
    }
}
