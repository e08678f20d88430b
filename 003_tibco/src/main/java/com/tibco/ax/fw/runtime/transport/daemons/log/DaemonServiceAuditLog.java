/*
 * Records audit entries for one daemon session in the audit database. The constructor fixes the
 * session id, generating one when none is given. It loads the matching session context through the
 * activity log view or creates a new one, then stamps it with installation and protocol details
 * from the configuration. Each log call rebuilds the activity entry from the message context, or
 * as a logout when there is none, fills in defaults for missing text, and saves the session
 * context and entry together. The session context is shared and updated by every call, and errors
 * inside logging are traced rather than thrown.
 */
package com.tibco.ax.fw.runtime.transport.daemons.log;

import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.db.LogViewImpl;
import com.tibco.ax.fw.runtime.impl.InteractiveIBMessageContext;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.Action;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.ax.tcm.model.impl.SelfServiceAuditTransactionContext;
import com.tibco.ax.tcm.service.helpers.MiscHelper;
import com.tibco.ax.tcm.service.helpers.SServiceCriteria;

import java.util.Vector;

public class DaemonServiceAuditLog implements IDaemonServiceAuditLog {
	/**
	 * Shared across calls: each log call may overwrite its operation ID and, for interactive
	 * messages, its transaction, host and AUX fields.
	 */
	private AuditTransactionContext sessionLog;
	/**
	 * Replaced on every log call; null if building it failed.
	 */
	private AuditTransactionEntry activityLog;
	private String auditLogId;

	public DaemonServiceAuditLog(String id) {
		if ( id == null )
			id = UUIDHexGenerator.newUUID();
		auditLogId = id;
		initSessionLog(id);
	}
	
	@Override
	public String getAuditLogId() {
		return auditLogId;
	}

	public void log(MessageContext msg, String status) {
		log(msg, status, null, null, null);
	}
	public void log(MessageContext msg, String status, String state, String desc) {
		log(msg, status, state, desc, null);
	}

	/**
	 * With no audit handle the call does nothing. A null state or status becomes "UNKNOWN", and a
	 * null description gets a fixed text. If the entry could not be built, the setters throw and
	 * the exception is only traced.
	 */
	public void log(MessageContext msg, String status, String state, String desc, Object data) {
		try {
			ILogAccess logHandle = DbAccessFactory.getAuditLogHandle();
			if ( logHandle == null ) 
				return;
			if ( state == null )
				state = "UNKNOWN";
			if ( status == null )
				status = "UNKNOWN";
			if ( desc == null )
				desc = "Audit trail description is not available.";
			
			// Must run before the setters, because it replaces activityLog with a fresh entry.
			initActivityLog(msg, null);
			activityLog.setState(state.toString());
			activityLog.setStatus(status.toString());
			activityLog.setDescription(desc);
			if ( data != null )
				activityLog.setMessage(data);
			if ( MiscHelper.isDebugOn() ) {
				StringBuffer buf = new StringBuffer(256);
				buf.append("(DaemonServiceAuditLog) Audit logged:");
				buf.append(" session=").append(sessionLog.getTransactionID()); 
				buf.append(" tp=").append(sessionLog.getTPName());
				buf.append(" op=").append(sessionLog.getOperationID());
				buf.append(" status=").append(status);
				buf.append(" state=").append(state);
				MiscHelper.traceDebug(buf.toString());
			}
			// Writes the shared session context and the new entry in one call, so the session
			// fields changed above are saved too.
			logHandle.createOrUpdateAuditLog(sessionLog, activityLog);
		}
		catch(Exception x) {
			MiscHelper.traceException(x);
		}
	}
	/**
	 * Looks up at most one stored context whose transaction id equals the session id; when none is
	 * found, a new context with that id is used. An exception here is only traced, which can leave
	 * the context without configuration details or unset.
	 */
	private void initSessionLog(String sessionid) {
		try {
			SServiceCriteria criteria = new SServiceCriteria().addTransIdCriteria(sessionid);
			LogViewImpl logView = (LogViewImpl) DaemonServiceLogFactory.getActivityLogView();
		        Vector results = logView.retrieveTransactionContext("LOGVIEW", criteria, null, 1);
			if ( results != null && results.size() > 0 )
				sessionLog = (AuditTransactionContext)results.get(0);
			else {
				SelfServiceAuditTransactionContext ctx = new SelfServiceAuditTransactionContext();
				ctx.setContextID(sessionid);
				sessionLog = ctx;				
			}
			if ( sessionLog != null ) {
				IRepository irepo = RuntimeBootstrap.sGetInstance().getConfigHandle();
				IConfigReader configReader = irepo.getReader("GatewayServerSession");
				sessionLog.setInstallationName(configReader.getInstallationName());
				sessionLog.setProtocolName("GatewayServerSession");
				sessionLog.setProtocolVersion(configReader.getGrammar().getProtocolSettingsMeta().getProtocolVersionAsString());
			}
		}
		catch(Exception x) {
			MiscHelper.traceException(x);
		}
	}

	/**
	 * Builds a new entry on each call, and a null message is treated as a logout. Only interactive
	 * message contexts copy session id, host, user, remote address and group into the shared
	 * context. Other types log a warning but still set the sender as the TP name.
	 */
	private void initActivityLog(MessageContext msg, String trxnId) {
		AuditTransactionContext sessionLog = this.sessionLog;
		AuditTransactionEntry al = null;
		try {
			String operationId = "UNKNOWN";
			sessionLog.setHostInitiates(false);
			if(msg != null) {
				String tp = msg.getFromParticipantName();
				String h = msg.getToParticipantName();
				if(msg instanceof InteractiveIBMessageContext) {
					InteractiveIBMessageContext m = (InteractiveIBMessageContext)msg;
					operationId = m.getAction().getDisplayName();
					sessionLog.setOperationID(operationId);
					sessionLog.setTransactionID(m.getSessionId());
					sessionLog.setHostName(h);
					sessionLog.setAUX4(m.getGshost());
					sessionLog.setAUX5(m.getUser());
					sessionLog.setAUX6(m.getRemoteAddress());
					sessionLog.setAUX7(tp);
					sessionLog.setAUX8(m.getGsGroup());
					sessionLog.setAUX9(m.getGsSessionId());
				}
				else MiscHelper.traceWarn("unsupported MessageContext type: " + msg.getClass().getName());
	
				if(tp != null) sessionLog.setTPName(tp);
			}
			else {
				operationId = Action.LOGOUT.getDisplayName();
				sessionLog.setOperationID(operationId);
			}
		
			// With trxnId null, as every caller here passes it, a new UUID serves as both message
			// id and aux3, and aux4 links the entry to the session.
			al = new AuditTransactionEntry();
			if ( trxnId == null ) trxnId = UUIDHexGenerator.newUUID();
			al.setMessageID(trxnId);
			al.setAux1(sessionLog.getAUX1());
			al.setAux2(operationId);
			al.setAux3(trxnId);
			al.setAux4(sessionLog.getTransactionID());
		}
		catch(Exception x ) {
			MiscHelper.traceException(x);
		}
		// Sits outside the try, so a failure still replaces the previous entry, leaving null when
		// the entry was never created.
		this.activityLog = al;
	}
	
	/**
	 * Same flow as the message form, but always recorded as a logout operation, with no
	 * participant or session details copied.
	 */
	public void log(String status, String state, String desc, Object data) {
		try {
			ILogAccess logHandle = DbAccessFactory.getAuditLogHandle();
			if ( logHandle == null ) 
				return;
			if ( state == null )
				state = "UNKNOWN";
			if ( status == null )
				status = "UNKNOWN";
			if ( desc == null )
				desc = "Audit trail description is not available.";
			initActivityLog(null, null);
			activityLog.setState(state.toString());
			activityLog.setStatus(status.toString());
			activityLog.setDescription(desc);
			if ( data != null )
				activityLog.setMessage(data);
			if ( MiscHelper.isDebugOn() ) {
				StringBuffer buf = new StringBuffer(256);
				buf.append("(DaemonServiceAuditLog) Audit logged:");
				buf.append(" session=").append(sessionLog.getTransactionID()); 
				buf.append(" tp=").append(sessionLog.getTPName());
				buf.append(" op=").append(sessionLog.getOperationID());
				buf.append(" status=").append(status);
				buf.append(" state=").append(state);
				MiscHelper.traceDebug(buf.toString());
			}
			logHandle.createOrUpdateAuditLog(sessionLog, activityLog);
		}
		catch(Exception x) {
			MiscHelper.traceException(x);
		}
	}

	public void log(String status, String state, String desc) {
		log(status, state, desc, null);
	}
}
