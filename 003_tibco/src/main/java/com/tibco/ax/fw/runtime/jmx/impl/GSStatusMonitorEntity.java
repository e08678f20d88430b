/*
 * Pairs a remote JMX client for one gateway service with a registration flag;
 * GSTransportMonitorThread polls the client only while the flag is true and clears it when a poll
 * fails.
 */
package com.tibco.ax.fw.runtime.jmx.impl;

import com.tibco.ax.gs.mgmt.common.JMXRemoteClient;

public class GSStatusMonitorEntity {

	private JMXRemoteClient jmxremoteClient = null;

	private boolean isRegister = false;

	public GSStatusMonitorEntity(JMXRemoteClient client,boolean isRegister) {
		this.jmxremoteClient = client;
		this.isRegister = isRegister;
	}

	public JMXRemoteClient getJmxremoteClient() {
		return jmxremoteClient;
	}

	public void setJmxremoteClient(JMXRemoteClient jmxremoteClient) {
		this.jmxremoteClient = jmxremoteClient;
	}

	public boolean isRegister() {
		return isRegister;
	}

	public void setRegister(boolean isRegister) {
		this.isRegister = isRegister;
	}


}
