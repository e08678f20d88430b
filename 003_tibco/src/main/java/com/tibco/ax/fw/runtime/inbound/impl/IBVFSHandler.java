/*
 * Dispatches virtual-file-system requests, each arriving as a BcEvent, to a command chosen by the
 * event's action from a static table that all instances share. handleEvent runs a fixed sequence:
 * validate binds the interactive message context and resurrects the event from its stored session,
 * then the command's authorization check runs. Next preHandleEvent checks the participants and
 * refreshes the session expiry, initVFS builds a per-user file system, the command executes, and
 * postHandleEvent runs. Any exception on the way is mapped by handleError to a numeric code and
 * stored as the service's sync reply. mMessageContext is set by validate and read by every later
 * step, so validate must run first.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.runtime.hibernation.ISessionHibernator;
import com.tibco.ax.fw.runtime.hibernation.SessionHibernator;
import com.tibco.ax.fw.runtime.impl.AuthorizationException;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.InteractiveIBMessageContext;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.transport.daemons.AccessDeniedException;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.ParticipantInvalidException;
import com.tibco.ax.fw.runtime.transport.daemons.SessionInvalidException;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.Action;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.transport.daemons.log.IDaemonServiceAuditLog;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser;
import com.tibco.ax.fw.runtime.transport.daemons.vf.command.AbstractVFSCommand;
import com.tibco.ax.fw.runtime.transport.daemons.vf.command.ChangePWSCommand;
import com.tibco.ax.fw.runtime.transport.daemons.vf.command.GetAttributeCommand;
import com.tibco.ax.fw.runtime.transport.daemons.vf.command.GetCommand;
import com.tibco.ax.fw.runtime.transport.daemons.vf.command.GetDirEntryCommand;
import com.tibco.ax.fw.runtime.transport.daemons.vf.command.LogOutCommand;
import com.tibco.ax.fw.runtime.transport.daemons.vf.command.NOOPComand;
import com.tibco.ax.fw.runtime.transport.daemons.vf.command.PassCommand;
import com.tibco.ax.fw.runtime.transport.daemons.vf.command.PutCommand;
import com.tibco.ax.fw.runtime.transport.daemons.vf.command.RemoveCommand;
import com.tibco.ax.fw.runtime.transport.daemons.vf.command.RenameCommand;
import com.tibco.ax.fw.runtime.transport.daemons.vf.impl.DefaultVFSBuilder;
import com.tibco.ax.fw.runtime.transport.daemons.vf.impl.DefaultVFSUser;
import com.tibco.ax.fw.runtime.util.SessionExpirationHibernator;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.ipfilter.FilterException;
import com.tibco.plugin.runtime.om.transport.gateway.OmFileDaemonTransport;

import java.io.Serializable;
import java.util.HashMap;

public class IBVFSHandler implements IBVFS, IConstants, Serializable {
	
	private static final long serialVersionUID = -3430380584374170191L;
	  private static final String SESSION_EXPIRATION_PROPERTY_NAME = "Advanced.sessionTimeout";
	  /**
	   * Session lifetime used when the protocol sets no timeout: 300000 ms, which is five minutes.
	   */
	  private static final long DEFAULT_SESSION_EXPIRATION = 300000L;

	public IBVFSHandler(IBMSHService srv) {
		mService = srv;
	}
	/**
	 * Filled once by the static block and read by every instance; an action with no entry gets a
	 * NOOPComand in handleEvent.
	 */
	private static HashMap<Action, AbstractVFSCommand> commands = new HashMap();
	private IBMSHService mService;

	private IVFSBuilder mVFS;
	protected InteractiveIBMessageContext mMessageContext;

	static {
		// Each command object here is shared by all requests carrying the same action.
		commands.put(OP_GET_FILE, new GetCommand());
		commands.put(OP_REMOVE, new RemoveCommand());

		commands.put(OP_RENAME, new RenameCommand());
		commands.put(OP_LOGOUT, new LogOutCommand());
		commands.put(OP_SSH_CHANGE_PWD, new ChangePWSCommand());
		commands.put(OP_GET_DIR, new GetDirEntryCommand());
		commands.put(OP_GETATT, new GetAttributeCommand());
		commands.put(OP_PUT_FILE, new PutCommand());
		commands.put(OP_LOGON, new PassCommand());
	}

	/**
	 * Returns null for an action missing from the table; handleEvent substitutes a NOOPComand in
	 * that case.
	 */
	protected AbstractVFSCommand getCommandByAction(Action action) {
		return commands.get(action);
	}

	/**
	 * Audits by default; only the session-invalid path in the exception mapper skips the audit.
	 */
	protected void handleError(IBMSHService svc,String errorCode, String errorMessage, BCTrace trace) {
		handleError(svc, errorCode, errorMessage, trace, true);
	}

	
	/**
	 * The error is always traced, then written to the audit log through mMessageContext's logger
	 * when doAudit is set, so it relies on validate having bound the context. The built reply is
	 * stored on the service only when it is non-null.
	 */
	protected void handleError(IBMSHService svc, String errorCode, String errorMessage, BCTrace trace,
			boolean doAudit) {
		SyncReply sr = null;

		trace.error(errorMessage);

		if (doAudit) {
			IDaemonServiceAuditLog logger = mMessageContext.getLogger();
			logger.log(mMessageContext, "ERROR", "Request Received", errorMessage);
		}

		sr = svc.createDefaultSyncReply(errorCode, errorMessage, trace);
		
		if (sr != null) {
			svc.setSyncReply(sr);
		}
	}

	/**
	 * @param e
	 * @param trace
	 */
	protected void handleError(IBMSHService svc,Exception e, BCTrace trace) {
		// The instanceof checks run top to bottom and the first match decides the code, e.g. an
		// EntryNotFoundException yields "401". Any other exception falls to "500" and carries
		// e.toString() rather than only the message, so its type name stays in the reply.
		trace.error(e);

		if ((e instanceof SessionInvalidException))
			handleError(svc, "420", e.getMessage(), trace, false);
		else if ((e instanceof ParticipantInvalidException))
			handleError(svc, "430", e.getMessage(), trace);
		else if ((e instanceof AuthorizationException))
			handleError(svc, "403", e.getMessage(), trace);
		else if ((e instanceof GtwyException))
			handleError(svc, "500", e.getMessage(), trace);
		else if ((e instanceof EntryNotFoundException)) {
			handleError(svc, "401", e.getMessage(), trace);
		}
		else if ((e instanceof FilterException)) {
			handleError(svc, "301", e.getMessage(), trace);
		}
		else if ((e instanceof AccessDeniedException)) {
			handleError(svc, "351", e.getMessage(), trace);
		}
		else if ((e instanceof B2BException)) {
			handleError(svc, "500", e.getMessage(), trace);
		} else if ((e instanceof Exception))
			handleError(svc, "500", e.toString(), trace);
	}

	/**
	 * Final so that subclasses change behaviour only through validate, preHandleEvent,
	 * postHandleEvent and the other hooks, never the order of steps. Errors are never thrown to
	 * the caller; they end up as the sync reply on the returned service.
	 */
	public final IBMSHService handleEvent(IBMSHService svc,BcEvent event, BCTrace trace) {
		try {

			try {
				// Both a false result and a B2BException become SessionInvalidException, which
				// maps to code "420" without an audit entry.
				if (!validate(svc, event, trace)) {
					throw new SessionInvalidException("Session has been timeout or the session id is invalid.");
				}

			} catch (B2BException e) {
				throw new SessionInvalidException(
						"Session has been timeout or the session id is invalid.", e);
			}

			AbstractVFSCommand command = getCommandByAction(event.getAction());

			if (command == null) {
				trace.info("no processsing command found for action: " + event.getAction());
				command = new NOOPComand();
			}

			trace.debug("begin processing " + event.getAction());

			if (!command.isAuthorized(svc, event, mMessageContext, trace)) {
				throw new AccessDeniedException("User's access is not granted");
			}

			// If a reply is already on the service, for example one placed during the
			// authorization check, processing stops here and that reply stands.
			if (svc.getSyncReply() != null) {
				return svc;
			}

			preHandleEvent(svc, event, trace);

			// A NOOPComand runs without a fresh file system, so mVFS keeps whatever an earlier
			// request on this handler left, or null.
			if (!(command instanceof NOOPComand)) {
				initVFS(svc, trace);
			}

			// The command may return a different service object; that returned object is what
			// postHandleEvent sees and what the caller gets.
			svc = command.exectue(svc, mVFS, event, trace);
			
			postHandleEvent(svc, event, trace);

			trace.debug("finish process " + event.getAction());
		} catch (Exception e) {
			handleError(svc, e, trace);
		}
		return svc;
	}

	protected boolean initVFS(IBMSHService svc, BCTrace trace) throws VFSException {
		// The file-system user is built from the session user, the to-participant name and the
		// from-participant name, so validate must already have resolved both participants.
		IRepository repo = mService.getConfigReader().repo();
		IVFSUser user = new DefaultVFSUser(mMessageContext.getUser(), mMessageContext.getToParticipant()
				.getName(), mMessageContext.getFromParticipant().getName(), repo);

		this.mVFS = new DefaultVFSBuilder(user, repo);
	    
	    // Notification is enabled only when the transport type is exactly "PX" or "TCM"
	    // (case-sensitive); every other type gets "false".
	    if(svc.getMessageContext().getRuntimeTransport().getType().equals("PX") 
	    		||svc.getMessageContext().getRuntimeTransport().getType().equals("TCM")) {
	    	this.mVFS.setAttribute("isNotifyAllowed","true");
	    }else {
	    	this.mVFS.setAttribute("isNotifyAllowed","false");
	    }
	    

		return this.mVFS != null;
	}

	protected void preHandleEvent(IBMSHService svc, BcEvent event, BCTrace trace) throws SessionInvalidException,
			ParticipantInvalidException, AuthorizationException {
		// The participant check comes first, so a request from an inactive or unknown partner
		// fails before its session expiry is extended.
		checkParticipant();
		updateExpiration(svc, event, trace);
	}

	/**
	 * Finds the participant profile named by the message context's group, then that profile's
	 * enabled protocol matching the transport's assumed business protocol, and reads its session
	 * timeout from the properties. The runtime transport must be an OmFileDaemonTransport or the
	 * cast throws.
	 */
	protected void updateExpiration(IBMSHService svc, BcEvent event, BCTrace trace) {
		ISessionHibernator hiber = new SessionHibernator();

		IParticipant p = mMessageContext.getConfigReader().repo().getPProfileStore()
				.getProfileByName(mMessageContext.getGsGroup());
		IEnabledProtocol ep = null;
		OmPropertyValue v = null;
		OmFileDaemonTransport transport = (OmFileDaemonTransport) svc.getMessageContext().getRuntimeTransport();

		ep = p.getEnabledProtocolByName(transport.getAssumedBusinessProtocol());
		v = (OmPropertyValue) ep.getProperties().get("Advanced.sessionTimeout");

		long exDuration = 0L;

		// A missing property falls back to five minutes. A set value is in minutes: 10 gives 10 *
		// 60 * 1000 = 600000 ms, and the final multiply by a long keeps the result in long range.
		if (v == null) {
			exDuration = 300000L;
		} else
			exDuration = ((Integer) v.getValue()).intValue() * 60 * 1000L;
	
		SessionExpirationHibernator.cacheExpirForUpdate(
				mMessageContext.getSessionId(), exDuration, mMessageContext.getProtocolName(), trace);

	}

	/**
	 * Empty hook run after the command; subclasses override it to add work after a successful
	 * execution.
	 */
	protected void postHandleEvent(IBMSHService svc, BcEvent event, BCTrace trace) throws B2BException {
	}

	protected void auditLog(IBMSHService svc, String status, String state, String desc)
    {
        // The service's message context must be an InteractiveIBMessageContext, otherwise the cast
        // fails.
        InteractiveIBMessageContext messageContext = (InteractiveIBMessageContext) svc.getMessageContext();
        messageContext.getLogger().log(messageContext, status, state, desc);
    }
	
	protected boolean validate(IBMSHService svc, BcEvent event, BCTrace trace) throws B2BException {
		// An existing interactive context is reused; otherwise one is wrapped around the gateway
		// transport. Either way it becomes the shared mMessageContext.
		if (svc.getMessageContext() instanceof InteractiveIBMessageContext){
			mMessageContext = (InteractiveIBMessageContext) svc.getMessageContext();
		}else
			// not an interactive message context yet, so build one from the transport
			mMessageContext = new InteractiveIBMessageContext((GatewayTransport) svc.getMessageContext().getRuntimeTransport());

		try {
			// Loads the transaction context stored for the session id, then restores the event's
			// state from it. A GtwyException is rethrown as B2BException, which handleEvent turns
			// into a session-invalid error.
			mMessageContext.retrieveTransactionContext(mMessageContext.getSessionId(), true, trace);
			event.resurrect(mMessageContext);
		} catch (GtwyException e) {
			throw new B2BException(e.getMessage());
		}
		return true;
	}

	/**
	 * The from-participant must exist and be active, then the to-participant likewise, then a
	 * business agreement must link the two; each failure throws with its own message.
	 */
	protected void checkParticipant() throws ParticipantInvalidException {
		if ((mMessageContext.getFromParticipant() != null) && (mMessageContext.getFromParticipant().isActive())) {
			if ((mMessageContext.getToParticipant() == null) || (!mMessageContext.getToParticipant().isActive())) {
				throw new ParticipantInvalidException("Host is not active or not existing");
			}

			IBizAgreement ba = mService.getConfigReader().repo().getPProfileStore().getBizAgreementCatalog()
					.getAgreementByParticipants(mMessageContext.getFromParticipant(),
							mMessageContext.getToParticipant());

			if (ba == null) {
				throw new ParticipantInvalidException("No business agreement found");
			}
		} else {
			throw new ParticipantInvalidException("Trading partner is not active or not existing");
		}
	}

	/**
	 * Asks the hibernator whether the event's session is still valid for the transport's business
	 * protocol; any exception is logged at info level and yields false.
	 */
	private boolean isSessionValid(IBMSHService svc, BcEvent event, BCTrace trace) {
		ISessionHibernator hiber = new SessionHibernator();

		boolean b = false;
		try {
			b = hiber.isSessionValid(
					event.getSessionID(),
					svc.getMessageContext().getRuntimeTransport().getBusinessProtocol(), trace);
			return b;
		} catch (Exception ex) {
			trace.info("The request with sessionID=" + event.getSessionID()
					+ " is forbidden because its corresponding session is no logner valid.");
		}
		return b;
	}

	/**
	 * Deletes the hibernated entries kept for the event's session under the transport's business
	 * protocol.
	 */
	private void removeSession(IBMSHService svc, BcEvent event, BCTrace trace) throws B2BException {
		ISessionHibernator hiber = new SessionHibernator();
		hiber.deleteSessionEntries(event.getSessionID(), svc.getMessageContext().getRuntimeTransport()
				.getBusinessProtocol(), trace);
	}

	private void refreshTransport(IEntry entry, IBMSHService svc) {
	}

	public void handleAuditLog(IBMSHService svc, BcEvent event, BCTrace trace) {
	}
}
