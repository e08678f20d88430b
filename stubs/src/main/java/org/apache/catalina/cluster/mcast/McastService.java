// Stand-in for the Tomcat 5.5 cluster API's McastService: holds the membership settings; this single-node stand-in sends no multicast.
package org.apache.catalina.cluster.mcast;

public class McastService {
    private String mAddr;
    private int mPort;
    private long mFrequency;
    private long mDropTime;

    public void setMcastAddr(String addr) {
        mAddr = addr;
    }

    public String getMcastAddr() {
        return mAddr;
    }

    public void setMcastPort(int port) {
        mPort = port;
    }

    public int getMcastPort() {
        return mPort;
    }

    public void setMcastFrequency(long frequency) {
        mFrequency = frequency;
    }

    public long getMcastFrequency() {
        return mFrequency;
    }

    public void setMcastDropTime(long time) {
        mDropTime = time;
    }

    public long getMcastDropTime() {
        return mDropTime;
    }
}
