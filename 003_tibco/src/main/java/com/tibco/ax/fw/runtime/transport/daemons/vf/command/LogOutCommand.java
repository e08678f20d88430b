/*
 * Logs a session out. For the GatewayServerPX and GatewayServerTCM protocols it finds the
 * hibernated entries keyed by the session ID and reads each entry's AUX1 as host:port. It then
 * asks each distinct gateway server over JMX to unregister the session. After that it deletes the
 * local session entries, sets a 200 reply and writes a completion log line.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.command;

import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.runtime.hibernation.HibernateTransEntry;
import com.tibco.ax.fw.runtime.hibernation.ISessionHibernator;
import com.tibco.ax.fw.runtime.hibernation.SessionHibernator;
import com.tibco.ax.fw.runtime.impl.AuthorizationException;
import com.tibco.ax.fw.runtime.impl.InteractiveIBMessageContext;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.transport.daemons.AccessDeniedException;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.gs.mgmt.common.JMXRemoteClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class LogOutCommand extends DefaultCommand {

	@Override
	protected IBMSHService process(IBMSHService svc, IVFSBuilder vfs, BcEvent event, final BCTrace trace) throws VFSException,
			EntryNotFoundException, AccessDeniedException {
		SyncReply reply = null;
		MessageData message = null;

		try {
			ISessionHibernator hiber = new SessionHibernator();
			String transType=null;
			// query out session id accross gs
			if(svc.getMessageContext().getRuntimeTransport().getBusinessProtocol().equals("GatewayServerPX") || svc.getMessageContext().getRuntimeTransport().getBusinessProtocol().equals("GatewayServerTCM")){
				
				if(svc.getMessageContext().getRuntimeTransport().getBusinessProtocol().equals("GatewayServerPX")){
					transType="PX";
				}else{
					transType="TCM";
				}
				// The hibernation entries are matched on HIBERKEY against the event's session ID.
				Condition cond = new Condition("HIBERKEY", 10, event.getSessionID());
				Criteria criteria = new Criteria(cond);
				Vector v = hiber.retrieveHiberEntries(svc.getMessageContext().getRuntimeTransport().getBusinessProtocol(), criteria, Long.valueOf(0l), -1, trace);
				if (v != null) {
					List<String> usedHost = new ArrayList<String>();
					for (int i=0 ; i<v.size() ; i++) {
						HibernateTransEntry entry = (HibernateTransEntry)v.elementAt(i);
						String aux = entry.getAux1();
						// usedHost makes sure each AUX1 value, null included, is handled only
						// once, so a gateway shared by several entries is contacted a single time.
						if (usedHost.contains(aux)){
							continue;
						}
						usedHost.add(aux);
						// AUX1 must split into exactly two parts. "gs1:9010" gives host "gs1" and
						// port "9010", while "gs1" or "a:b:c" is skipped.
						if (aux != null && aux.trim().length() > 0 && aux.split(":").length == 2) {
							String gsHost = aux.split(":")[0];
							String jmxPort = aux.split(":")[1];
							JMXRemoteClient client = new JMXRemoteClient(svc.getMessageContext().getConfigReader().repo(), 5);
							client.setbCanBeMornitoring(true);
							try {
								client.connect(gsHost, jmxPort);
								client.unregisterGSSession(transType, event.getSessionID());
								trace.debug("****************************************");
								trace.debug("Removed the Session Id: " + entry.getHibernateID() + " , Gs location is : " + aux);
								trace.debug("****************************************");
							} catch (IOException e) {
								trace.error(e.getMessage());
								trace.debug("****************************************");
								trace.debug("Failed to remove the Session Id: " + entry.getHibernateID() + " , Gs location is : " + aux);
								trace.debug("****************************************");
							}
						}
					}
				}
			}
			// remove session id local copy
			hiber.deleteSessionEntries(event.getSessionID(),
					svc.getMessageContext().getRuntimeTransport()
							.getBusinessProtocol(), trace);

			reply = svc.createDefaultSyncReply("200", "OK", trace);
			message = new MessageData(event);
		} catch (Exception ex) {			
			// On any failure the service is returned with no reply set and without the completion
			// log line.
			handleException(ex, svc, event, trace);
			message = new MessageData(ex);
			return svc;
		}
		
		try {

			// The log line needs an InteractiveIBMessageContext, and any error here, a failed cast
			// included, is ignored so it cannot affect the reply.
			InteractiveIBMessageContext mct = (InteractiveIBMessageContext) svc.getMessageContext();

			mct.getLogger().log(mct, "COMPLETED", "Request Processed", "User logged out successfully.");

		} catch (Exception ex) {
		}

		if (reply != null) {
			svc.setSyncReply(reply);
		}

		return svc;
	}
	
	/**
	 * Overrides the inherited check and accepts every caller, so any session can log out.
	 */
	@Override
	public boolean isAuthorized(IBMSHService svc, BcEvent event, MessageContext context, BCTrace trace) throws AuthorizationException {
		return true;
	}

}
