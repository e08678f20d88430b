/*
 * Authenticates a gateway sign-on carried in two-factor props and, on success, stores a hibernated
 * session and replies with its key. authenticate resolves the partner name, checks that partner,
 * the default host and their agreement, runs the LDAP check, applies the IP filter for the FTPS
 * and SFTP gateway protocols, then calls hibernateSession and sets a 200 reply holding the session
 * id on the service. Each failure is traced, logged as ERROR on the context's audit logger, and
 * thrown as AuthenticationException. NoneProps pass with no checks; any other props type is
 * rejected.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.IAuthResult;
import com.tibco.ax.fw.runtime.auth.LdapAuthException;
import com.tibco.ax.fw.runtime.auth.LdapAuthHelper;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.auth.props.NoneProps;
import com.tibco.ax.fw.runtime.auth.props.TwoFactorAuthProps;
import com.tibco.ax.fw.runtime.hibernation.HiberRequest;
import com.tibco.ax.fw.runtime.hibernation.ISessionHibernator;
import com.tibco.ax.fw.runtime.hibernation.SessionHibernator;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.ipfilter.FilterException;
import com.tibco.ax.fw.util.ipfilter.FilterMgrFactory;
import com.tibco.ax.fw.util.ipfilter.FilterQOS;
import com.tibco.ax.fw.util.ipfilter.IFilterMgr;
import com.tibco.ax.fw.util.ipfilter.TpScope;
import com.tibco.ax.tcm.service.ISServiceUserManager;
import com.tibco.ax.tcm.share.common.user.SServiceUserManagerFactory;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;

public class FileDaemonAuthenticator extends TransportAuthenticator {

	/**
	 * Passed to the LDAP helper; the partner, host and agreement lookups go through the service's
	 * config reader instead.
	 */
	private IRepository repo;
	
	public FileDaemonAuthenticator(IRepository rep) {
		repo = rep;
	}

	@Override
	public void authenticate(AuthProps authProps, AbstractService svc, BCTrace trace)
			throws AuthenticationException {
		if (authProps instanceof TwoFactorAuthProps) {
			if (trace.isDebug()) {
				trace.debug("Ready to do authentication against: "
						+ authProps.toString());
			}
			TwoFactorAuthProps ap = (TwoFactorAuthProps) authProps;

			// The service's context must be an InteractiveIBMessageContext; audit logging and the
			// session id go through it.
			InteractiveIBMessageContext mcx = (InteractiveIBMessageContext) svc
					.getMessageContext();

			mcx.getLogger().log(mcx, "INITIATED", "Request Received",
					"Received User Log On request from Gateway.");

			String userName = ap.getUser();
			String tpName = ap.getTPName();
			// With no partner name in the props it is looked up from the external user name; a
			// failing lookup is only printed and leaves tpName null.
			if (tpName == null) {
				try {
					ISServiceUserManager sManager = SServiceUserManagerFactory
							.getInstance(svc.getConfigReader().repo());
					tpName = sManager.getTPNameByExternalUserName(userName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String toHostName = ap.getHostName();

			// Same text for an unknown partner, an LDAP error with an unrecognized code and a
			// rejected login, so these cases look alike to the client.
			String msgIncorrectPassword = "Failed to authenticate user: Please make sure you input correct Partner ID, User Name and Password. All the values are case-sensitive.";

			IParticipant tp = svc.getConfigReader().repo().getPProfileStore()
					.getProfileByName(tpName);

			if (tp == null) {
				trace.error(msgIncorrectPassword);
				mcx.getLogger().log(mcx, "ERROR", "Request Processed",
						msgIncorrectPassword);
				throw new AuthenticationException(msgIncorrectPassword);
			}

			if (!tp.isActive()) {
				String errorMsg = "Failed to authenticate user: Trading partner is not active";
				trace.error(errorMsg);
				mcx.getLogger().log(mcx, "ERROR", "Request Processed",
						errorMsg);
				throw new AuthenticationException(errorMsg);
			}

			IParticipant host = null;

			// host is always null here, so the default host is always used; toHostName only
			// appears in the error text.
			if (host == null) {
				host = svc.getConfigReader().repo().getPProfileStore()
						.getDefaultHost();
			}

			if (host == null || !host.isActive()) {
				String errorMsg = "Failed to authenticate user: Host ("
						+ toHostName + ") is not active or not existing";
				trace.error(errorMsg);
				mcx.getLogger().log(mcx, "ERROR", "Request Processed",
						errorMsg);
				throw new AuthenticationException(errorMsg);
			}

			// A business agreement between the partner and the default host is required.
			IBizAgreement ba = svc
					.getConfigReader()
					.repo()
					.getPProfileStore()
					.getBizAgreementCatalog()
					.getAgreementByParticipants(tp, host);
			if (ba == null) {
				String errorMsg = "Failed to authenticate user: no business agreement found";
				trace.error(errorMsg);
				mcx.getLogger().log(mcx, "ERROR", "Request Processed",
						errorMsg);
				throw new AuthenticationException(errorMsg);
			}

			// the session is the partner's: its later requests name the partner found here
			mcx.setFromPartner(tp);

			// do LDAP
			IAuthResult result = null;
			// Rights enabled for the transport's business protocol, later stored in the session as
			// AUX2.
			List<String> accessAuth = null;
			// Index of the auth source that accepted the user, 0 when there is no result.
			int authSourceIndex = 0;
			try {
				result = LdapAuthHelper.authenticateExternal(repo, 
						tpName, userName, ap.getPassword());
				if (result != null) {
					accessAuth = result.getRightsEnabled(
							svc.getMessageContext().getRuntimeTransport()
									.getBusinessProtocol());

					authSourceIndex = result.getAuthSourceIndex();
				}
			} catch (LdapAuthException ae) {
				String errorMsg = "";
				// Code 0 gives a detailed message with the exception text or "internal server
				// error.", code 2 passes the exception text through, and any other code uses the
				// generic message.
				if (ae.getErrorCode() == 0) {
					errorMsg = "Failed to authenticate user "
							+ userName
							+ " under TP "
							+ tpName + ": ";
					if (ae.getMessage() != null
							&& ae.getMessage().trim().length() > 0) {
						errorMsg += ae.getMessage();
					} else {
						errorMsg += "internal server error.";
					}
				} else if (ae.getErrorCode() == 2) {
					errorMsg = ae.getMessage();
				} else {
					errorMsg = msgIncorrectPassword;
				}

				trace.error(errorMsg);
				mcx.getLogger().log(mcx, "ERROR", "Request Processed",
						errorMsg);
				throw new AuthenticationException(errorMsg);
			} catch (BCSecurityException se) {
				String errorMsg = "Failed to authenticate user "
						+ userName + " under TP " + tpName
						+ ": security connection error. Please contact your host administrator.";
				trace.error(errorMsg);
				mcx.getLogger().log(mcx, "ERROR", "Request Processed",
						errorMsg);
				throw new AuthenticationException(errorMsg);
			} catch (Throwable t) {// any other unexpected error
				String errorMsg = "Failed to authenticate user " + userName
						+ " under TP " + tpName + ": internal server error.";
				trace.error(errorMsg);
				mcx.getLogger().log(mcx, "ERROR", "Request Processed",
						errorMsg);
				throw new AuthenticationException(errorMsg);
			}

			// A null result or one not authenticated is handled like a wrong password.
			if (result == null || !result.authenticated()) {
				String errorMsg = msgIncorrectPassword;
				trace.error(errorMsg);
				mcx.getLogger().log(mcx, "ERROR", "Request Processed",
						errorMsg);
				throw new AuthenticationException(msgIncorrectPassword);
			}
			
			// check if the ip address can be accepted
			try {
				TwoFactorAuthProps tAP = (TwoFactorAuthProps) authProps;
				// These casts require the service to be an IBMSHService.
				filterIpOnTpScope((IBMSHService) svc, tAP.getAddress(), tAP.isSecure(), trace);
			} catch (FilterException e) {
				trace.error(e);
				mcx.getLogger().log(mcx, "ERROR", "Request Processed", e.getMessage());
				throw new AuthenticationException(e.getMessage());
			}

			String sessioId;
			try{
				// A hibernation failure rejects the login with the B2BException's message.
				sessioId = hibernateSession((IBMSHService) svc, ap.getUser(), accessAuth, authSourceIndex, trace);
			} catch (B2BException e) {
				trace.error(e);
				mcx.getLogger().log(mcx, "ERROR", "Request Processed", e.getMessage());
				throw new AuthenticationException(e.getMessage());
			}
			
			mcx.setSessionId(sessioId);
			
			mcx.getLogger().log(mcx, "PENDING", "Request Processed", "User logged on to Gateway successfully.");
			
			// The 200 OK reply carries the session key as its message data and is handed to the
			// service as its sync reply.
			SyncReply reply = svc.createDefaultSyncReply("200", "OK", trace);
			MessageData message = new MessageData(sessioId);
			reply.setReplyMsg(message);
			((IBMSHService) svc).setSyncReply(reply);

		} else if (authProps instanceof NoneProps) {
		} else {
			throw new AuthenticationException("unrecongnized authenticate props class "
					+ authProps.getClass());
		}

	}
	
	
	/**
	 * Returns AUTH_UNKNOWN for every transport and direction.
	 */
	@Override
	public AuthScheme wantSchemeForTransport(BCTransportType transport,	boolean inbound) {
		return AuthScheme.AUTH_UNKNOWN;
	}
	

    /**
     * Applies only to GatewayServerFTPS and GatewayServerSFTP; other or null protocols and a
     * disabled filter manager let every address through. The QOS is chosen by the secure flag, and
     * the test is scoped to the partner named in the message context. Any exception raised while
     * testing is traced and rethrown as a FilterException naming protocol, connection type,
     * address and partner.
     */
    private void filterIpOnTpScope(IBMSHService svc, InetAddress address, boolean secure, BCTrace trace) throws FilterException {
        String protocolName = svc.getMessageContext().getRuntimeTransport().getBusinessProtocol();
        String tpName = svc.getMessageContext().getFromParticipantName();
        if(protocolName == null ||
        		!protocolName.equals("GatewayServerFTPS") && !protocolName.equals("GatewayServerSFTP"))
			return;
        
        try {
        	FilterQOS qos = secure ? FilterQOS.ONLY_SECURE : FilterQOS.ONLY_PLAIN ;
        	
        	IFilterMgr filterMgr = FilterMgrFactory.getFilterMgr(
        			RuntimeBootstrap.sGetInstance().getConfigHandle(),
        			trace);
        	
        	if (!filterMgr.isEnabled()) {
        		return;
        	}
            
            // For IPv6 this only logs whether the filter passes by default; the test below still
            // runs.
            if (address instanceof Inet6Address) {
                	if (filterMgr.isDefaultPass()) { 
                		if (trace.isDebug()) {
                			trace.debug("Address type IPv6 PASS: " + address.getHostAddress());
                		}
                	}else {
                		if (trace.isDebug()) {
                			trace.debug("Address type IPv6 BLOCKED: " + address.getHostAddress());
                		}
                	}
            }
        	
        	filterMgr.test(address, new TpScope(tpName), qos);
        }
		catch (Exception e) {
			trace.error(e);
			throw new FilterException("The " + protocolName + " request from [" 
						+ (secure ? "secure" : "plain") + " type:" + address 
						+ "] is not allowed to access Tp [" + tpName + "].");
		}    
    }
	
    /**
     * Builds a SignOn transaction context for the from and to partners with stream size zero,
     * wraps it in a HiberRequest stamped with the current time and audit log id, and returns the
     * hibernator's key, which authenticate uses as the session id.
     */
    private String hibernateSession(IBMSHService svc, String user, List<String> accessList, int authSourceIndex, BCTrace trace) throws B2BException {
    	ISessionHibernator hiber = new SessionHibernator();
    	
        final TransactionContext ctxt = new TransactionContext(svc.getMessageContext().getRuntimeTransport().getBusinessProtocol());

		String fromTpName = svc.getMessageContext().getFromParticipantName();
		String toTpName = svc.getMessageContext().getToParticipantName();

	    ctxt.setFromPartnerName(fromTpName);
		ctxt.setToPartnerName(toTpName);
		ctxt.setGSType("SignOn");
		ctxt.setGSUser(user);
		ctxt.setStreamSize(0L);
		ctxt.setGSState("Server Request");

        InteractiveIBMessageContext mcx = (InteractiveIBMessageContext) svc.getMessageContext();	
        		
        final Date d = new Date();
	    final HiberRequest req = new HiberRequest("", Long.valueOf(d.getTime()), ctxt);

		// set the audit ID
		req.setAuditID(mcx.getLogger().getAuditLogId());
		
		// AUX1 is set to host:port only when both the host and the JMX port are known.
		if (mcx.getGshost() != null && mcx.getJmxPort() != null) {
			req.setAuxValue("AUX1", mcx.getGshost() + ":" + mcx.getJmxPort());
		}
		
		// set access type
		if (accessList != null && accessList.size() > 0) {
			// Rights are joined with colons and the trailing colon dropped, e.g. [read, write]
			// builds read:write: and stores read:write.
			String access = "";
			for (String s : accessList) {
				access = access + s + ":";
			}
			
			req.setAuxValue("AUX2", access.substring(0, access.length() - 1));
		}

		// AUX5 carries the auth source index
		req.setAuxValue("AUX5", ""+authSourceIndex);
		
	    String key = hiber.hibernateSession(req, trace);
	    
	    return key;
    }
}
