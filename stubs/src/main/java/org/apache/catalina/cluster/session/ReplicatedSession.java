// Stand-in for the Tomcat 5.5 cluster API's ReplicatedSession: a standard session that knows whether this node holds its primary copy.
package org.apache.catalina.cluster.session;

import org.apache.catalina.Manager;
import org.apache.catalina.session.StandardSession;

public class ReplicatedSession extends StandardSession {
    // A session made on this node is its primary copy; replicas read from other nodes are marked by the manager.
    private boolean mPrimary = true;

    public ReplicatedSession(Manager manager) {
        super(manager);
    }

    public void setPrimarySession(boolean primary) {
        mPrimary = primary;
    }

    public boolean isPrimarySession() {
        return mPrimary;
    }
}
