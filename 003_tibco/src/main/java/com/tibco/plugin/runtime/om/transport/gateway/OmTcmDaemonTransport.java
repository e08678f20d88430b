/*
 * Represents a TCM daemon file message that reports business protocol "GatewayServerTCM", supports
 * authentication, and carries no routing attributes.
 */
package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.util.BCTrace;

import java.util.Vector;

public class OmTcmDaemonTransport extends OmFileDaemonTransport {
    

	public OmTcmDaemonTransport(String ttype, Object transportData, BCTrace trace)
		throws RuntimeTransportException {
		super(ttype,transportData,trace);
	}
	
	protected String inferBusinessProtocol() {
		return "GatewayServerTCM";
	}
	
	public boolean supportsAuthentication() {
		return true;
	}
	
	/**
	 * With routing on, the route attributes become an empty array.
	 */
	protected void setupRouting() {
		if(bRouterEnabled) {
			Vector<IAttribute> atts = new Vector<IAttribute>();
			mRouteAtts = atts.toArray(new IAttribute[0]); 
		}
	}

}
