package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBVFS;
import com.tibco.ax.fw.runtime.inbound.impl.IBVFSHandler;
import com.tibco.ax.fw.util.BCTrace;

/**
 * The runtime extension of the gateway server's hosted file daemons (the GatewayServerSFTP and
 * GatewayServerFTPS protocols, whose grammars name it): each partner event that the DMZ's SFTP or
 * FTP daemon posts is handled by the virtual file system handler.
 */
public class GatewayServerRuntimeExtension extends InteractiveRuntimeExtension {

	public IBVFS fetchVFSHandler(IBMSHService msh) {
		return new IBVFSHandler(msh);
	}

	protected IBMSHService handleError(IBMSHService msh, String msg, BCTrace trace) {
		msh.setSyncReply(msh.createDefaultSyncReply("500", msg, trace));
		return msh;
	}

	/** The partner's inbound transport type that the daemon serves */
	protected String getType() {
		return "GatewayServerSFTP".equals(mProtocolName) ? "SSHFTP" : "FTP";
	}

	protected boolean isEnabledTransport(IChannelInfo channel) {
		return channel != null && channel.isEnabled();
	}
}
