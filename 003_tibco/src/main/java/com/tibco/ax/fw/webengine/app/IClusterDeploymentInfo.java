/*
 * Cluster settings for session replication: JVM route, manager type, replication filter, delivery
 * mode, acknowledgement waiting and timeout, and TCP listen and multicast parameters.
 * addReplicationFilter extends the filter after creation.
 */
package com.tibco.ax.fw.webengine.app;

//interface for providing cluster deployment info

public interface IClusterDeploymentInfo {
	String getJvmRoute();
	public ReplicationManagerType getManagerType();
	
	String getReplicationFilter();
	void addReplicationFilter(String additionalFilter);	
	
	String getReplicationMode();
	long getAckTimeout();
	boolean isWaitForAck();
	String getTcpListenAddress();
	int getTcpListenPort();
	int getTcpThreadCount();
	String getMcastAddr();
	int getMcastPort();
	long getMcastFrequency();
	long getMcastDropTime();
}
