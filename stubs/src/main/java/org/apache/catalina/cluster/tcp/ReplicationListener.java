// Stand-in for the Tomcat 5.5 cluster API's ReplicationListener: holds the receiver settings; this single-node stand-in opens no port.
package org.apache.catalina.cluster.tcp;

public class ReplicationListener {
    private String mAddress;
    private int mPort;
    private int mThreadCount;

    public void setTcpListenAddress(String address) {
        mAddress = address;
    }

    public String getTcpListenAddress() {
        return mAddress;
    }

    public void setTcpListenPort(int port) {
        mPort = port;
    }

    public int getTcpListenPort() {
        return mPort;
    }

    public void setTcpThreadCount(int count) {
        mThreadCount = count;
    }

    public int getTcpThreadCount() {
        return mThreadCount;
    }
}
