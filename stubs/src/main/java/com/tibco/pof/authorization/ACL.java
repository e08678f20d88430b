// Stand-in for the administration server's com.tibco.pof.authorization.ACL: the users allowed one operation on a resource.
package com.tibco.pof.authorization;

import java.util.LinkedHashSet;
import java.util.Set;

public class ACL {
    private final Set mUsers = new LinkedHashSet();

    /** @return true if the user was not in the list before */
    public synchronized boolean addUser(User user) {
        return mUsers.add(user.getName());
    }

    /** @return true if the user was in the list */
    public synchronized boolean removeUser(User user) {
        return mUsers.remove(user.getName());
    }

    public synchronized boolean contains(User user) {
        return mUsers.contains(user.getName());
    }
}
