// Stand-in for the Tomcat 5.5 cluster API's SimpleTcpReplicationManager: a standard manager of ReplicatedSessions on a single node.
package org.apache.catalina.cluster.session;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.catalina.Session;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.session.StandardSession;

/**
 * mUseDirtyFlag is stored here and never read, whereas Tomcat's replication manager uses it to
 * decide whether a session is sent only when it is marked dirty.
 */
public class SimpleTcpReplicationManager extends StandardManager {
    private String mName;
    private boolean mUseDirtyFlag = true;
    private boolean mNotifyListenersOnReplication;

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    public void setUseDirtyFlag(boolean useDirtyFlag) {
        mUseDirtyFlag = useDirtyFlag;
    }

    public void setNotifyListenersOnReplication(boolean notify) {
        mNotifyListenersOnReplication = notify;
    }

    @Override
    protected StandardSession getNewSession() {
        return new ReplicatedSession(this);
    }

    /**
     * Rebuilds a session from its serialized form, as a replica sent by another node would be read.
     */
    protected Session readSession(byte[] data, String sessionId) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            ReplicatedSession session = (ReplicatedSession) createEmptySession();
            session.readObjectData(in);
            session.setId(sessionId, mNotifyListenersOnReplication);
            in.close();
            return session;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Session " + sessionId + " could not be read: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException("Session " + sessionId + " could not be read: " + e.getMessage(), e);
        }
    }
}
