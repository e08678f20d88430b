package com.tibco.ax.fw.webengine.tunnelbroker;

import java.io.Serializable;

/**
 * 
 * This class represents a coarse-grained target - an MFT server which is
 * integrated into the MFT server pool. This class is to be subclassed by
 * BrokerMember (represents the broker's view onto the pool) and TargetMember
 * (represents a pool member's own view onto itself). The later regularly
 * communicates its status onto the pool. The status is accepted by the
 * TunnelBroker and integrated by BrokerMember.
 * 
 * 
 */

abstract public class PoolMember implements Serializable, Comparable,
        IConstants {
    
    /** host address */
    private String host;
    
    /** host port */
    private int port;
    
    /** statistical history based on processed jobs */
    private long perf = 0;
    
    /** assumed load value best calculated by reading the JMX interface */
    private double loadFactor = 0;

    /**
     * constructor
     * @param host the host IP address or name
     * @param port the port value
     */
    public PoolMember(String host, int port) {
        this(host, port, -1);
    }

    /**
     * constructor
     * @param host the host IP address or name
     * @param port the port value
     * @param load the load value for the host
     */
    public PoolMember(String host, int port, double load) {
        this.host = host;
        this.port = port;
        this.loadFactor = load;
    }

    /**
     * return the hostname
     * @return the host name
     */
    String getHost() {
        return host;
    }

    /**
     * return the port number configured for this member
     * @return the port number
     */
    int getPort() {
        return port;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.host).append(":").append(this.port);
        return sb.toString();

    }

    /**
     * returns the history value
     * @return the history value
     */
    public long getPerf() {
        return perf;
    }

    /**
     * increase the performance value if server successfully delivers
     * file to receiving MFT system
     */
    public void incPerf() {
        perf++;
    }

    /**
     * return the load value of the server. Sampled every n seconds if any other
     * process updates the broker abut the new load factor of the hosting
     * machine
     * 
     * @return the load value
     */
    public double getLoad() {
        return loadFactor;
    }

    /**
     * set the load factor - the servers automatically transmits it's own load
     * factor to the brokers
     * 
     * @param load
     *            the lastly-sampled load-factor
     */
    public void setLoad(double load) {
        this.loadFactor = load;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        if (o instanceof PoolMember) {
            return ((PoolMember) o).getPerf() == this.perf ? 0 : ((PoolMember) o)
                    .getPerf() > this.perf ? (-1) : 1;
        }
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        if (o instanceof PoolMember) {
            return this.toString().equals(o.toString());
        }
        return false;
    }

    /**
     * pool member gets updated about the current status of a pool target. This
     * method is to be implemented by classes extending this abstract one.
     * 
     * @param pm
     *            pool member status
     */
    abstract public void update(PoolMember pm);

}
