// Stand-in for the administration server's com.tibco.pof.administrator.model.authorization.build.MutableAuthorizableRoot: the root of the administrator's resources; one child per console.
package com.tibco.pof.administrator.model.authorization.build;

import com.tibco.pof.authorization.Authorizable;

import java.util.Iterator;

public class MutableAuthorizableRoot extends Authorizable {
    public MutableAuthorizableRoot(String name) {
        super(name);
    }

    public Authorizable getAuthorizableByName(String name) {
        for (Iterator it = getAuthorizableChildren().iterator(); it.hasNext();) {
            Authorizable a = (Authorizable) it.next();
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }
}
