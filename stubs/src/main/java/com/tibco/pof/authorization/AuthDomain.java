// Stand-in for the administration server's com.tibco.pof.authorization.AuthDomain: the users of the administration domain, kept in this process.
package com.tibco.pof.authorization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthDomain {
    protected final Map mUsers = new LinkedHashMap();

    public synchronized User getUserByName(String name) {
        return (User) mUsers.get(name);
    }

    public synchronized Collection getUsers() {
        return new ArrayList(mUsers.values());
    }

    /** Drops this handle; the users stay in the domain. */
    public void destroy() {
    }
}
