/*
 * Adds no behaviour to OBDaemonHandler; the constructor only forwards the service.
 */
package com.tibco.ax.fw.runtime.outbound.impl;

public class OBSftpDaemonHandler extends OBDaemonHandler{
	public OBSftpDaemonHandler(OBMSHService service) {
		super(service);
	}

}
