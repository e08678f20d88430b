/*
 * Represents a message delivered by the SSH file daemon. All message handling is inherited from
 * OmFileDaemonTransport. The class adds a fixed business protocol, "GatewayServerSFTP", and, when
 * a router is present, four SSHFTP routing attributes.
 */
package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.daemons.IConstants;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferPoint;

import java.util.Vector;

public class OmSshDaemonTransport extends OmFileDaemonTransport implements IConstants {

	private static final long serialVersionUID = 1911010207354993216L;
	private String user, pwd;
	private byte[] publicKey;
	protected int mPort;
	protected String mCipherSuite;
	protected Object [] mPeerCertChain;    
	private String mProtocol = null;

	
	
	public boolean isClientAuthDeferred() {
		return true;
	}

	public int getPort() {
		return mPort;
	}
	
    public Object getPeerCert()
    {
        return mPeerCertChain[0];
    }


    public Object[] getPeerCertChain()
    {
        return mPeerCertChain;
    }

	
	public OmSshDaemonTransport(String ttype, Object transportData, BCTrace trace) 
									throws RuntimeTransportException {
		super(ttype,transportData,trace);
	}
	
	public OmSshDaemonTransport(String ttype, Object transportData, BufferPoint binaryContent, BCTrace trace) 
									throws RuntimeTransportException {
		super(ttype,transportData,binaryContent,trace);
	}	
	
	/**
	 * Without a router, mRouteAtts is not touched. Only the sender attribute carries data, the
	 * event's user. File name and receiver are set empty, and the protocol is always "SSHD".
	 */
	protected void setupRouting() {
		if(mRouter == null) return;
		Vector atts = new Vector();
		IAttribute att = mRouter.getAttribute(BCTransportType.SSHFTP, "public.routing.sshftp.message.filename");
		att.setValue("");
		atts.add(att);
		
		att = mRouter.getAttribute(BCTransportType.SSHFTP, "public.routing.sshftp.message.sendertp");
		att.setValue(event.getUser());
		atts.add(att);
		
		att = mRouter.getAttribute(BCTransportType.SSHFTP, "public.routing.sshftp.message.receivertp");
		att.setValue("");
		atts.add(att);
		
		att = mRouter.getAttribute(BCTransportType.SSHFTP, "public.routing.sshftp.protocol");
		att.setValue("SSHD");
		atts.add(att);
		
		mRouteAtts = (IAttribute[])atts.toArray(new IAttribute[0]); 
	}
	
	
	protected String inferBusinessProtocol() {
		return "GatewayServerSFTP";
	}
	
	/**
	 * Exposes the protected protocol name publicly. It always returns "GatewayServerSFTP".
	 */
	public String getAssumedBusinessProtocol() {
		return inferBusinessProtocol();
	}
	
}
