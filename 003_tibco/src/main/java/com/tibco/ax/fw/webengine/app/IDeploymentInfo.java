/*
 * Gives the runtime its home, temp and web root directories, instance name, distributable flag and
 * cluster settings.
 */
package com.tibco.ax.fw.webengine.app;

//interface for providing environment info

public interface IDeploymentInfo {
	String getHomeDir();
	String getTempDir();
	String getInstanceName();
	String getWebRootPath();
	boolean isDistributable();
	IClusterDeploymentInfo getClusterDeploymentInfo();
}
