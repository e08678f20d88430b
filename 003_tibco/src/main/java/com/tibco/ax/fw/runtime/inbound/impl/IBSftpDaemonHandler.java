/*
 * Adapts the inbound daemon handler to SSHFTP events. It caches the from and to partners after the
 * first successful lookup and answers the sync reply step with a "200"/"Ok" reply. The async-reply
 * and post-processing steps return a fixed status, and the hibernation key is read from the daemon
 * event in the message context's transport.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.webengine.client.IConstants;
import com.tibco.plugin.runtime.om.transport.gateway.OmFileDaemonTransport;

/**
 * SFTP Daemon handler that overrides certain IBDaemonHandler methods.
 */
public class IBSftpDaemonHandler extends IBDaemonHandler implements IConstants {
	
	private static final long serialVersionUID = 3783884596097061812L;
	
	protected IBMSHService mService;
	
	protected MessageContext mMessageContext;

	protected IParticipant mFromPartner;
	
	protected IParticipant mToPartner;

	private IBVFS vfs;

	public IBSftpDaemonHandler(IBMSHService service) {
		super(service);
		this.mService = service;
		// The context is captured once here, so fetchHibernationID reads the transport of this
		// context.
		this.mMessageContext = mService.getMessageContext();
        this.vfs = new IBVFSHandler(service);
	}

	/***
	 * override to make sure the value is cached here.
	 */
	@Override
	public IParticipant fetchFromParticipant(IPProfileStore pstore,
			String execStateID, int prevHints, BCTrace trace) {
		// Only a non-null result is cached; a null lookup is repeated on the next call.
		if (this.mFromPartner == null) {
			this.mFromPartner = this.mService.fetchFromParticipant(pstore, execStateID, prevHints, trace);
		}
		return mFromPartner;			
	}
	
	/***
	 * override to make sure the value is cached here.
	 */
	@Override
	public IParticipant fetchToParticipant(IPProfileStore pstore,
			String execStateID, int prevHints, BCTrace trace) {
		if (this.mToPartner == null) {
			// When the service finds no to-participant, the profile store's default host is used
			// instead. A non-null result means the service lookup runs twice.
			this.mToPartner = this.mService.fetchToParticipant(pstore, execStateID, prevHints, trace) == null ?
				pstore.getDefaultHost() :
				this.mService.fetchToParticipant(pstore, execStateID, prevHints, trace);
		}
		return mToPartner;			
	}
	
	@Override
	public int createAndSetSyncReply(String execStateID, int prevHints,
			BCTrace trace) {
		int status = 2;
		// The sync reply is built and stored on the service before the status is returned.
		SyncReply reply = this.mService.createDefaultSyncReply("200", "Ok", trace);
		this.mService.setSyncReply(reply);
		return status;
	}

	@Override
	public int setAsyncReplyContext(String execStateID, int prevHints,
			BCTrace trace) {
		return 8;
	}
	
	@Override
	public int postprocessMSH(String execStateID, int prevHints, BCTrace trace) {
		return 8;
	}

	@Override
	protected String getType() {
		return "SSHFTP";
	}
	
	
	/**
	 * Overrides this method to enable/disable the transports.
	 * 
	 * Returns true.
	 */
	protected boolean isEnabledTransport(IChannelInfo ch) {
		return true;
	}

	/**
	 * Overrides the fetchHibernationID method to fetch the hibKey from the sftp daemon event.
	 */
	@Override
	public String fetchHibernationID(String execStateID, int prevHints, BCTrace trace) {
        // Both casts require the context to be an IBMessageContext whose transport is an
        // OmFileDaemonTransport; otherwise a ClassCastException is thrown.
        OmFileDaemonTransport transport = (OmFileDaemonTransport) ((IBMessageContext)this.mMessageContext).getTransport();
        BcEvent event = transport.getEvent();
        return event.getHiberKey();
    }

}
