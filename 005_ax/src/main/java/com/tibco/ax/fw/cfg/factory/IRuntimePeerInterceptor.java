/*
 * Exposes inter-component network, service and daemon values, each paired with a flag saying
 * whether it was supplied.
 */
package com.tibco.ax.fw.cfg.factory;

public interface IRuntimePeerInterceptor
{  
	String getInterCompNetwork();
	boolean IsInterCompNetworkSet();
	
	String getInterCompService();
	boolean IsInterCompServiceSet();
	
	String getInterCompDaemon();
	boolean IsInterCompDaemonSet();
}
