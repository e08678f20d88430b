// Stand-in for the Tomcat 5.5 cluster API's ReplicationTransmitter: holds the sender settings; this single-node stand-in sends nothing.
package org.apache.catalina.cluster.tcp;

public class ReplicationTransmitter {
    private String mMode;
    private long mAckTimeout;
    private boolean mWaitForAck;

    public void setReplicationMode(String mode) {
        mMode = mode;
    }

    public String getReplicationMode() {
        return mMode;
    }

    public void setAckTimeout(long timeout) {
        mAckTimeout = timeout;
    }

    public long getAckTimeout() {
        return mAckTimeout;
    }

    public void setWaitForAck(boolean wait) {
        mWaitForAck = wait;
    }

    public boolean isWaitForAck() {
        return mWaitForAck;
    }
}
