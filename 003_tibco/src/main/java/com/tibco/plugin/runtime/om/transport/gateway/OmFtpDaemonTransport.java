package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferPoint;

import java.util.Vector;

/**
 * FTP file daemon transport. Its business protocol is fixed and is never read from the transport
 * data.
 */
public class OmFtpDaemonTransport extends OmFileDaemonTransport {

    private static final long serialVersionUID = 8743616325473573772L;

    public OmFtpDaemonTransport(String ttype, Object transportData, BCTrace trace)
        throws RuntimeTransportException {
        super(ttype, transportData, trace);
    }

    public OmFtpDaemonTransport(String ttype, Object transportData, BufferPoint binaryContent, BCTrace trace)
        throws RuntimeTransportException {
        super(ttype, transportData, binaryContent, trace);
    }

    @Override
    protected String inferBusinessProtocol() {
        // A constant, so a protocol is always available for this type whatever the message
        // carries.
        return "GatewayServerFTPS";
    }

    @Override
    protected void setupRouting() {
        // With routing disabled mRouteAtts stays unset, and route() does not read it because it
        // checks the same flag.
        if (bRouterEnabled) {
            Vector<IAttribute> atts = new Vector<IAttribute>();
            //  No attributes are defined for FTP specifically; the
            //  empty list is only needed so that the smart route can
            //  be used to get the cluster name.
            mRouteAtts = atts.toArray(new IAttribute[0]);
        }
    }
}
