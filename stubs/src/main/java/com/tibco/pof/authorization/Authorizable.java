// Stand-in for the administration server's com.tibco.pof.authorization.Authorizable: a resource (console, tab) with an access list per operation and child resources.
package com.tibco.pof.authorization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Authorizable {
    private final String mName;
    private final Map mACLs = new HashMap();
    private final List mChildren = new ArrayList();

    public Authorizable(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public synchronized ACL getACLByOperation(String operation) {
        ACL acl = (ACL) mACLs.get(operation);
        if (acl == null) {
            acl = new ACL();
            mACLs.put(operation, acl);
        }
        return acl;
    }

    public synchronized List getAuthorizableChildren() {
        return new ArrayList(mChildren);
    }

    public synchronized void addAuthorizableChild(Authorizable child) {
        mChildren.add(child);
    }

    public String toString() {
        return mName;
    }
}
