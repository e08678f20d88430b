package com.tibco.ax.fw.webengine.tunnelbroker;

/**
 * This class is the broker's representation of a Pool member. The broker
 * maintains a member instance per listening pool target (MFT server) and uses
 * this implementation to compute which pool target is the least loaded.
 * 
 * The class extends PoolMember which implements the java.lang.Comparable
 * 
 * 
 */
public class BrokerMember extends PoolMember {

    /**
     * class constructor
     * 
     * @param host
     *            the MFT host
     * @param port
     *            the MFT port
     */
    public BrokerMember(String host, int port) {
        super(host, port);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.tibco.ax.fw.webengine.tunnelbroker.PoolMember#update(com.tibco.ax
     * .fw.webengine.tunnelbroker.PoolMember)
     */
    public void update(PoolMember pm) {
        // null method
    }

}
