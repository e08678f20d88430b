/*
 * Walks the configuration repository and turns enabled transports into process components returned
 * as arrays. The HTTP path scans the DMZ transports of the server info and passes each enabled
 * HTTP, HTTPS or HTTPSCA transport to HttpComponentsGenerator. The file poller path scans every
 * protocol grammar for an enabled outbound file poller. Both methods collect into a Vector first
 * and copy it into an array sized exactly to the count, which is empty when nothing matches.
 */
package com.tibco.plugin.gateway.processcomponent.generators;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.systems.IServerInfo;

import java.util.Iterator;
import java.util.Vector;

public class ProcessComponentFactory {
	public static ProcessComponent[] sGetHTTPProcessComponents( IRepository repHandle ) {
		Vector processComponents = new Vector();
		// SystemStore and Transports
		IServerInfo serverInfo = repHandle.getSystemStore().getServerInfo();
		Iterator transports = serverInfo.getDmzInfo().getTransports().values().iterator();
		IChannelInfo channelInfo = null;
		HttpComponentsGenerator result = null;
		while ( transports.hasNext() ) {
			channelInfo = (IChannelInfo)transports.next();
			if ( channelInfo.isEnabled() &&
					( channelInfo.getFlavor().equals( BCTransportType.HTTP ) ||
				      channelInfo.getFlavor().equals( BCTransportType.HTTPS ) ||
				      channelInfo.getFlavor().equals( BCTransportType.HTTPSCA ) ) ) {
				result = new HttpComponentsGenerator( (IHttpTransport)channelInfo );
				// Each HTTP generator returns a Vector of several components, so they are appended
				// with addAll rather than add.
				processComponents.addAll( result.generateProcessComps() );
			}
		}
		ProcessComponent[] pcArray = (ProcessComponent[])processComponents.toArray( new ProcessComponent[processComponents.size()] );
		return pcArray;
	}
	public static ProcessComponent[] sGetOBFPProcessComponents( IRepository repHandle ) {
		Vector processComponents = new Vector();
		// Iterate over OB FilePoller Transports
		Iterator grms = repHandle.getOperationStore().getCompleteSetOfGrammars().values().iterator();
		IFileTransport obFilePoller = null;
		OBFilePollerGenerator result = null;
		IProtocolGrammar grm = null;
		while ( grms.hasNext() ) {
			grm = (IProtocolGrammar)grms.next();
			obFilePoller = grm.getOutboundFilePoller();
			if ( obFilePoller != null && obFilePoller.isEnabled() ) { // null: the grammar has no outbound poller
				// The grammar name becomes the unique name, so each grammar yields at most one
				// poller process, named OBFP- plus that name plus .process.
				result = new OBFilePollerGenerator( obFilePoller, grm.getName() );
				processComponents.add( result.generateProcessComps() );
			}
		}
		ProcessComponent[] pcArray = (ProcessComponent[])processComponents.toArray( new ProcessComponent[processComponents.size()] );
		return pcArray;
	}

}
