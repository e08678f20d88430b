/*
 * Holds the per-event state of an interactive gateway session that arrives through a file-daemon
 * transport. The constructor resolves the from and to partners. It then copies the action, user,
 * session ids, gateway host and group, JMX port and remote address from the transport's BcEvent.
 * retrieveTransactionContext later restores a hibernated session: it fills in partners and user
 * only where they are still missing, loads the access list and binds the audit logger to the
 * session's audit id. The logger is transient, so getLogger rebuilds it whenever it is null.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.runtime.hibernation.HiberResponse;
import com.tibco.ax.fw.runtime.hibernation.HibernateTransEntry;
import com.tibco.ax.fw.runtime.hibernation.ISessionHibernator;
import com.tibco.ax.fw.runtime.hibernation.SessionHibernator;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.Action;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.transport.daemons.log.DaemonServiceLogFactory;
import com.tibco.ax.fw.runtime.transport.daemons.log.IDaemonServiceAuditLog;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.plugin.runtime.om.transport.gateway.OmFileDaemonTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class InteractiveIBMessageContext extends IBMessageContext {
	private static final long serialVersionUID = 7361258962161756089L;
	private String user;
	private String sessionId;
	private final String gsGroup;
	private final String gsHost;
	private final String remoteAddress;
	/**
	 * Not serialized, so it is null after deserialization or after cleanup until getLogger
	 * recreates it.
	 */
	private transient IDaemonServiceAuditLog logger;
	private Action action ;
	private final String gsSessionId;
    private final String jmxPort;
    private List<String> accessAuthList;
    
	/**
	 * The transport must be an OmFileDaemonTransport, because its event is read through the cast
	 * below. A partner name that has no profile leaves that partner null.
	 */
	public InteractiveIBMessageContext (GatewayTransport transport){
		super(transport);
		String from = transport.inferFromPartner();
		IParticipant fromp = getConfigReader().repo().getPProfileStore().getProfileByName(from);
		String to = transport.inferToPartner();
		
		IParticipant top = null;
		// The literal name _default_host_ selects the store's default host instead of a lookup by
		// name.
		if (to!= null && to.equals("_default_host_")) {
            top = getConfigReader().repo().getPProfileStore().getDefaultHost();
        } else {
            top = getConfigReader().repo().getPProfileStore().getProfileByName(to);
        }
		setFromPartner(fromp);
		setToPartner(top);
		BcEvent event = ((OmFileDaemonTransport)transport).getEvent();
		action = event.getAction();
		user = event.getUser();
		gsGroup = event.getGSGroup();
		gsHost = event.getGSHost();
		sessionId = event.getSessionID();
		gsSessionId = event.getGSSessionID();
		jmxPort = event.getJmxPort();
		// Stored as the textual IP of the event's address, or null when the event carries no
		// address.
		if(event.getRemoteAddress()!=null){
			remoteAddress = event.getRemoteAddress().getHostAddress();
		}else
			remoteAddress = null;
	}
	
	public String getUser() {
		return user;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String id) {
		this.sessionId = id;
	}
	
	public String getRemoteAddress(){
		return remoteAddress;
	}
	
	@Override
    public void cleanup()
    {
        super.cleanup();
        logger = null;
    }
	/**
	 * Before any retrieveTransactionContext this creates an activity log with no audit id. After a
	 * restore it returns the log bound to the session's audit id.
	 */
	public IDaemonServiceAuditLog getLogger() {
		if (logger == null) {
			logger= DaemonServiceLogFactory.newActivityLog();
		}
		return logger;
	}
	
	@Override
	public void createTransactionContext(BCTrace trace) {	
	}
	@Override
	public void retrieveTransactionContext(String sessionId, boolean bGtwyRestart, BCTrace trace) throws GtwyException {
		ISessionHibernator hiber = new SessionHibernator();
		String protocol = getRuntimeTransport().getBusinessProtocol();
		try {
			// An invalid session stops here with GtwyException before anything is retrieved. A
			// B2BException from the hibernator is traced and rethrown as GtwyException carrying
			// only its message.
			if (!hiber.isSessionValid(sessionId, protocol, trace ))
				throw new GtwyException("seesion with id: " + sessionId + " is invalide");
			HiberResponse resp = hiber.retrieveSession(sessionId, protocol, trace);
			if (resp != null) {
				// Partners the constructor already set are kept. The stored names only fill gaps,
				// and a stored name with no profile aborts the restore.
				if (getFromParticipantName() == null && resp.getTransactionContext().getFromPartnerName() != null) {
					String fromParticipantName = resp.getTransactionContext().getFromPartnerName();
					IParticipant fromPartner = getConfigReader().repo().getPProfileStore().getProfileByName(fromParticipantName);
					if(fromPartner==null)
						throw new  GtwyException("failed to get to participant by name: "+fromParticipantName);
					setFromPartner(fromPartner);
				}
				if (getToParticipantName() == null && resp.getTransactionContext().getToPartnerName() != null) {
					String toParticipantName =resp.getTransactionContext().getToPartnerName();
					IParticipant toPartner = getConfigReader().repo().getPProfileStore().getProfileByName(resp.getTransactionContext().getToPartnerName());
					if(toPartner==null)
						throw new  GtwyException("failed to get to participant by name: "+toParticipantName);
					setToPartner(toPartner);
				}
				
				if(this.getUser()==null&&resp.getTransactionContext().getGSUser()!=null)
					user = resp.getTransactionContext().getGSUser();
				String access = resp.getAuxValue("AUX2");
				// A colon-separated value such as a:b:c becomes the mutable list [a, b, c]. A
				// blank or missing value leaves the current list untouched, and that list may be
				// null.
				if(access != null && access.trim().length()>0){
					setAccessAuthList(new ArrayList<>(Arrays.asList(access.split(":"))));
				}
				
				Criteria criteria = new Criteria();
				Condition condition = new Condition("HIBERKEY",0,resp.getHiberKey());
		        criteria.addCondition(1, condition);
		        Vector vector = hiber.retrieveHiberEntries(protocol,criteria,  trace);
				String logId = null;
				// Only the last entry's audit id survives the loop. With no entries, logId stays
				// null and the activity log is created with a null id.
				int count  = vector.size();
				for(int i=0;i<count;i++)
				{				
					HibernateTransEntry entry = (HibernateTransEntry)vector.elementAt(i);
					logId = entry.getAuditID();
				}
				// Replaces any logger that getLogger created earlier.
				logger = DaemonServiceLogFactory.newActivityLog(logId);
			}
		} catch (B2BException e) {
			trace.error(e);
			throw new GtwyException(e.getMessage());	
		}
	}

	public String getGsGroup() {
		return gsGroup;
	}

	public String getGshost() {
		return gsHost;
	}

	public Action getAction() {
		return action;
	}

	public String getGsSessionId() {
		return gsSessionId;
	}

	public String getJmxPort() {
		return jmxPort;
	}

	public List<String> getAccessAuthList() {
		return accessAuthList;
	}

	public void setAccessAuthList(List<String> accessAuthList) {
		this.accessAuthList = accessAuthList;
	}
	 

	
}
