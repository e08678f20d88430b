/*
 * Adds a cluster name to PoolMember, defaulting to "default", so a received member can be matched
 * to a broker's cluster. Constructors without a load pass -1, update copies only the load from
 * another member, and toFullString prefixes the cluster to PoolMember's string form.
 */
package com.tibco.ax.fw.webengine.tunnelbroker;

public class TargetMember extends PoolMember {
    private String clusterName = "default";

    public TargetMember(String host, int port) {
        this(host, port, -1);
    }

    public TargetMember(String host, int port, double load) {
        super(host, port, load);
    }

    public void update(PoolMember pm) {
        setLoad(pm.getLoad());
    }

    public TargetMember(String host, int port, String cluster) {
        this(host, port, -1, cluster);
    }

    public TargetMember(String host, int port, double load, String cluster) {
        super(host, port, load);
        clusterName = cluster;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String toFullString() {
        return (clusterName + "/" + super.toString());
    }
}
