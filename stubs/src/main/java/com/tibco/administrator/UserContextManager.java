// Stand-in for the administration server's com.tibco.administrator.UserContextManager: the sign-in of the request being served.
package com.tibco.administrator;

import com.tibco.pof.authorization.UserContext;

public final class UserContextManager {
    private static final ThreadLocal sCurrent = new ThreadLocal();

    private UserContextManager() {
    }

    public static UserContext getCurrentUserContext() {
        return (UserContext) sCurrent.get();
    }

    public static void setCurrentUserContext(UserContext ctx) {
        sCurrent.set(ctx);
    }
}
