/*
 * File-daemon transport that reports the fixed business protocol GatewayServerPX and states that
 * it supports authentication.
 */
package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.util.BCTrace;

import java.util.Vector;

public class OmPxDaemonTransport extends OmFileDaemonTransport {
    
    public OmPxDaemonTransport( String ttype, Object transportData,
                                BCTrace trace )
        throws RuntimeTransportException {
        super( ttype, transportData, trace );
    }
    
    protected String inferBusinessProtocol() {
        return "GatewayServerPX";
    }
    
    public boolean supportsAuthentication() {
        return true;
    }

    /**
     * Only runs its body when the shared routing flag is on, and then leaves mRouteAtts as an
     * empty array rather than null.
     */
    protected void setupRouting() {
        if (bRouterEnabled) {
            Vector<IAttribute> atts = new Vector();
            //  No PX specific attributes; leave the list empty.
            mRouteAtts = atts.toArray(new IAttribute[0]);
        }
    }
}
