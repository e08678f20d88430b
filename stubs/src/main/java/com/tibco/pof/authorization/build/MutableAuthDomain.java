// Stand-in for the administration server's com.tibco.pof.authorization.build.MutableAuthDomain: the domain's users, for changing.
package com.tibco.pof.authorization.build;

import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.User;

public class MutableAuthDomain extends AuthDomain {
    public synchronized User addUser(String name) {
        User u = new User(name);
        mUsers.put(name, u);
        return u;
    }

    public synchronized void removeUser(String name) {
        mUsers.remove(name);
    }

    /** Changes are kept in this process as they are made. */
    public void commit() {
    }
}
