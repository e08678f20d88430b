/*
 * Provides the per-protocol runtime hooks that the gateway calls while it moves messages:
 * factories for inbound and outbound message contexts, services and reply contexts, a two-stage
 * authentication flow, builders for audit transaction records, dispatch of resend work,
 * smart-route lookup and routing of orphan-message errors. A static map from protocol name to
 * extension instance is filled by sCreateExtension or sAddExtension and read by the static lookup,
 * orphan-error, failover-notification and protocol-listing methods. Each instance must be set up
 * through init before any method that uses the protocol name, version, installation name or
 * repository. Most instance methods return defaults (null, empty, zero, true or their input), so a
 * class loaded by sCreateExtension must extend this one and can override them. A thread-local
 * partner context is kept beside the map through static getters and setters.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IProtocolSettingsMeta;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.cfg.routing.IRequest;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.IAuthenticator;
import com.tibco.ax.fw.runtime.auth.IServiceAuthenticator;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.bcws.impl.BCWSAuthenticator;
import com.tibco.ax.fw.runtime.hibernation.HiberResponse;
import com.tibco.ax.fw.runtime.impl.http.HttpMSHAuthenticator;
import com.tibco.ax.fw.runtime.inbound.impl.IBBMHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.inbound.impl.PulledMsgReplyContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBBMHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.poller.resend.ResendData;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.IFTPFlavorClient;
import com.tibco.ax.fw.runtime.transport.IFTPFlavorReply;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.runtime.transport.daemons.IDir;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.CfgUpdateInfo;
import com.tibco.ax.fw.util.PartnerThreadContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base type for protocol extensions; sCreateExtension instantiates a named subclass reflectively
 * through its no-argument constructor, so every subclass needs one.
 */
public class RuntimeExtension
        implements
            RuntimeConstants,
            EZCommConstants,
            IBOMarshaller {

    /**
     * Map<String, RuntimeExtension>
     */
    private static HashMap sExtensionMap = new HashMap(2);

    /**
     * Set from the grammar in init; keys the audit context, the smart-route request and the
     * binding lookup in getOperations.
     */
    protected String mProtocolName;
    /**
     * The protocol settings version as a string, copied into each audit context.
     */
    protected String mProtocolVersion;
    /**
     * Installation name read from the engine properties in init and stored as the audit context's
     * installation name.
     */
    protected String mInstanceName;
    
    protected IProtocolGrammar grammar;

    protected static final int CANCELHINT_NONE = 0;

    /**
     * Engine interface kept from init.
     */
    protected EngineDataInterface m_engIntf;
    /**
     * Repository kept from init; getOperations walks it to find the partner agreement, so calling
     * that method before init fails on null.
     */
    protected IRepository m_repo;
    /**
     * Starts true and is recomputed in init as the negation of shadow duality test support;
     * useShadowCredOnly reports it.
     */
    protected boolean m_tstShadowOnly = true;

    /**
     * Partner context of the current thread
     */
    protected static ThreadLocal<PartnerThreadContext> mPartnerLocal = new ThreadLocal<PartnerThreadContext>();
    
    /**
     * Copies the protocol identity out of the grammar and keeps the engine and repository handles;
     * must run before the audit, smart-route and operation methods, which all read these fields.
     */
    public void init(final IProtocolGrammar protocolGrammar, 
    		final EngineDataInterface engineInterface, final IRepository configHandle) {
        grammar = protocolGrammar;
        IProtocolSettingsMeta psm = grammar.getProtocolSettingsMeta();
        mProtocolName = grammar.getName();
        mProtocolVersion = psm.getProtocolVersionAsString();
        // Property path into the engine configuration; a missing entry leaves the installation
        // name as whatever the engine returns for it.
        mInstanceName = engineInterface.getProperty("gatewayProperties/server/installationName");
        m_engIntf = engineInterface;
        m_repo = configHandle;
        // If the protocol supports shadow duality testing, shadow-only mode is turned off, and the
        // reverse.
        m_tstShadowOnly = !psm.isShadowDualityTestSupported();
    }
     
    /**
     * Default encoder yields no message; overridden where the protocol emits this message form.
     */
    public Object encodeTibrvMsg (String reqType, Map Id) throws Exception {
        return null;
    }
    /**
     * Same default as the other encoder: no message is produced.
     */
    public Object encodeJmsMsg (String reqType, Map Id) throws Exception {
        return null;
    }

    /**
     * @param transport GatewayTransport
     * 
     * @return IBMessageContext
     */
    public IBMessageContext createIBMessageContext(GatewayTransport transport) {
        // Factory hook for inbound contexts, so a subclass can return its own context type.
        return new IBMessageContext(transport);
    }

    /**
     * @param transport BoTransport
     * 
     * @return OBMessageContext
     */
    public OBMessageContext createOBMessageContext(BoTransport transport) {
        // Factory hook for outbound contexts built from the outbound transport.
        return new OBMessageContext(transport);
    }

    /**
     * @param context
     *            IBMessageContext
     * @param trace
     *            BCTrace
     * 
     * @return IBMSHService
     */
    public IBMSHService createIBMSHService(IBMessageContext context, BCTrace trace) {
        // Creates the inbound message-handling service over the given context.
        return new IBMSHService(context, trace);
    }

    /**
     * Default pass-through: hands back the same service unchanged, so callers can always use the
     * returned value.
     */
    public IBMSHService delegateIBMSHService(IBMSHService mshsvc, BCTrace trace) {
        return mshsvc;
    }

    /**
     * @param context
     *            OBMessageContext
     * @param trace
     *            BCTrace
     * 
     * @return OBMSHService
     */
    public OBMSHService createOBMSHService(OBMessageContext context, BCTrace trace) {
        // Creates the outbound message-handling service over the given context.
        return new OBMSHService(context, trace);
    }

    /**
     * @param context
     *            IBMessageContext
     * @param trace
     *            BCTrace
     * 
     * @return IBBMHService
     */
    public IBBMHService createIBBMHService(IBMessageContext context, BCTrace trace) {
        // Creates the inbound business-message-handling service.
        return new IBBMHService(context, trace);
    }
    public OBBMHService createOBBMHService(OBMessageContext context, Object rawResendMsg, BCTrace trace) {
        // The trace argument is accepted for subclasses but not passed on to the default service.
        return new OBBMHService(context, rawResendMsg);
    }


    /**
     * @param processedPayload MessageData
     * @param orgMsgContext IBMessageContext
     * 
     * @return IBMsgReplyContext
     */
    public IBMsgReplyContext createIBMsgReplyContext(MessageData processedPayload, IBMessageContext orgMsgContext) {
        // Builds the reply context for an inbound message from the processed payload.
        return new IBMsgReplyContext(processedPayload, orgMsgContext);
    }
    public PulledMsgReplyContext createOBMsgReplyContext(MessageData processedPayload, OBMessageContext obMsgContext) {
    	// For outbound, the reply is modelled as a pulled-message reply tied to the outbound
    	// context.
    	return new PulledMsgReplyContext(processedPayload, obMsgContext);
    }

    public final IBMsgReplyContext createIBMsgReplyContext(SyncReply processedPayload, IBMessageContext orgMsgContext) {
        // Final overload taking a synchronous reply; the hibernation alert handlers call it with a
        // null reply and no original context.
        return new IBMsgReplyContext(processedPayload, orgMsgContext);
    }

    /**
     * @param svc
     *            AbstractService
     * @param maybeTransportAuth
     *            boolean
     * @param trace
     *            BCTrace
     * 
     * @throws AuthenticationException
     */
    protected final void
            authenticate(AbstractService svc, boolean maybeTransportAuth, BCTrace trace) throws AuthenticationException {

        // Stays null when transport authentication is skipped; authenticateService then falls back
        // to its own property lookup.
        AuthProps props = null;

        // Transport-level checks run only when the caller allows them and the runtime transport is
        // a gateway transport that supports authentication; otherwise only service authentication
        // happens.
        if (maybeTransportAuth) {

            Transport t = svc.getMessageContext().getRuntimeTransport();

            if (t instanceof GatewayTransport) {

                GatewayTransport gwt = (GatewayTransport) t;

                if (gwt.supportsAuthentication()) {
                    props = authenticateTransport(svc, gwt, trace);
                }

            }
        }

        // Service authentication always runs last, receiving whatever properties the transport
        // stage produced so it can reuse them.
        authenticateService(svc, props, trace);
    }

    /**
     * @param svc
     *            AbstractService
     * @param transp
     *            GatewayTransport
     * @param trace
     *            BCTrace
     * 
     * @return AuthProps
     * 
     * @throws AuthenticationException
     */
    protected final AuthProps
        authenticateTransport(AbstractService svc, GatewayTransport transp, BCTrace trace) throws AuthenticationException {

        // Returned null when the service declines transport auth or no authenticator is available.
        AuthProps props = null;

        // The service decides whether transport authentication applies to it at all.
        if (svc.doTransportAuth()) {

            IAuthenticator auth;

            // getAuthenticator in this class never returns null, so this early exit only matters
            // for subclasses that override it.
            if ((auth = getAuthenticator(transp)) == null) {
               return null;
            }

            try {
                // The authenticator picks the scheme for the transport type, and the transport
                // then supplies the properties for that scheme.
                props = transp.getAuthProps
                    (
                        auth.wantSchemeForTransport
                            (
                                BCTransportType.fromString(transp.getType()),
                                true
                            )
                    );
            } catch (Throwable t) {

                // props may stay null; authenticate is still called with them

                auth.receiveError(t, trace);

            }

            // Any failure here propagates to the caller as an AuthenticationException.
            auth.authenticate(props, svc, trace);

        }

        // Returned so the service stage can reuse the same credentials.
        return props;
    }

    /**
     * @param svc
     *            AbstractService
     * @param prop
     *            AuthProps
     * @param trace
     *            BCTrace
     * 
     * @throws AuthenticationException
     */
    protected void
            authenticateService(AbstractService svc, AuthProps prop, BCTrace trace) throws AuthenticationException {

        // Only inbound services on an HTTP transport get an authenticator here; for every other
        // service this method does nothing.
        IServiceAuthenticator auth = null;

        if ((svc instanceof IBMSH)
                && svc.getMessageContext().getRuntimeTransport().getType().equals("HTTP")) {

            // When the transport stage gave nothing, user/password properties are fetched from the
            // transport; an exception from that fetch is swallowed and leaves prop null.
            if (prop == null) { 
                try {
                    prop =
                        ((GatewayTransport) svc.getMessageContext().getRuntimeTransport())
                            .getAuthProps(AuthScheme.AUTH_USERPWD);
                } catch (Exception e) {}
            }
             
            // The authenticator is also attached to the service, so later processing can reach it
            // through the service.
            auth = new HttpMSHAuthenticator(prop, svc);

            svc.setAuthenticator(auth);
        }

        if (auth != null) {
            auth.authenticate(prop, svc, trace);
        }
    }
    

    /**
     * @param transp
     *            GatewayTransport
     * 
     * @return IAuthenticator
     */
    protected IAuthenticator getAuthenticator(GatewayTransport transp) {
    	// Chooses by transport type string: the SFWS type gets a web-service authenticator, every
    	// other type a generic transport authenticator.
    	if (transp.getType().equals("SFWS"))
    		return new BCWSAuthenticator();

        else
            return new TransportAuthenticator();
    }

    /**
     * @param context
     *            MessageContext
     * @param trace
     *            BCTrace
     * 
     * @return TransactionContext
     */
    public
            TransactionContext createTransactionContext(MessageContext context, BCTrace trace) {
        // The trace is ignored; delegates to the single-argument form so subclasses can override
        // either one.
        return createTransactionContext(context);
    }

    /**
     * @param context
     *            MessageContext
     * 
     * @return TransactionContext
     */
    public TransactionContext createTransactionContext(MessageContext context) {
        // A transaction context carries only the protocol name of the message context.
        return new TransactionContext(context.getProtocolName());
    }

    /**
     * @return OrphanMsgErrorHandler
     */
    protected OrphanMsgErrorHandler fetchOrphanMsgErrorHandler() {
        // Each call makes a new handler bound to this extension; sHandleOrphanMsgError relies on
        // it being non-null in the fallback path.
        return new OrphanMsgErrorHandler(this);
    }

    /**
     * @param msgContext MessageContext
     * 
     * @return AuditTransactionContext
     */
    public AuditTransactionContext
            createAuditTransactionContext(MessageContext msgContext) {
       // Either participant may be absent, in which case its name is passed on as null and the
       // matching audit fields are left unset.
       IParticipant toPartner = msgContext.getToParticipant();
       IParticipant fromPartner = msgContext.getFromParticipant();
       String toPartnerName = (toPartner!= null) ? toPartner.getName() : null;
       String fromPartnerName = (fromPartner!= null) ? fromPartner.getName() : null;
       // The direction code decides host versus partner roles in the overload this delegates to.
       int msgDirection = msgContext.getDirection();
       String opID = msgContext.getOperationID();
       // Outbound contexts supply their closure ID as AUX1, others the message ID
       String closureID = (msgContext instanceof OBMessageContext) ?
    		   			      ((OBMessageContext)msgContext).getClosureID() : msgContext.getMessageID(); 
       // Delegates so callers without a message context can build the same record from plain
       // values.
       return createAuditTransactionContext(toPartnerName, fromPartnerName, msgDirection, opID, closureID);
    }

    /**
     * @param toPartnerName String
     * @param fromPartnerName String
     * @param msgDirection int
     * @param opID String
     * @param closureID String
     * 
     * @return AuditTransactionContext
     */
    public AuditTransactionContext createAuditTransactionContext(String toPartnerName, String fromPartnerName,
            int msgDirection, String opID, String closureID) {
       // A fresh context from the database factory; the protocol fields come from values set in
       // init.
       AuditTransactionContext context = DbAccessFactory.createAuditTransactionContext();

       context.setProtocolName(mProtocolName);
       context.setProtocolVersion(mProtocolVersion);
       context.setInstallationName(mInstanceName);
       context.setOperationID(opID);
       context.setAUX1(closureID);

       // Direction 2 is the outbound case, where the host starts the exchange.
       if (msgDirection==2) {
           context.setHostInitiates(true);
       }
       else	{
    	   context.setHostInitiates(false);
       }
       
       // Default mapping is inbound: the receiver is the host and the sender the trading partner.
       // E.g. a message from A to B with direction 1 gives host B and partner A, while direction 2
       // gives host A and partner B.
       String hostName = toPartnerName;
       String partnerName = fromPartnerName;
       
       // Outbound: the host is the sender
       if (msgDirection==2) {
    	   hostName = fromPartnerName;
    	   partnerName = toPartnerName;
       }

       // Name and ID are both set to the same partner name; a null name leaves both unset rather
       // than writing null.
       if (hostName != null) {
           context.setHostName(hostName);
           context.setHostID(hostName);
       }
       if (partnerName != null) {
           context.setTPName(partnerName);
           context.setTPID(partnerName);
       }

       return context;
    }

    /**
     * @param msgContext
     *            MessageContext
     * 
     * @return AuditTransactionEntry
     */
    public AuditTransactionEntry
            createAuditTransactionEntry(MessageContext msgContext) {
       // Pulls only direction and message ID; everything else in the entry is fixed by the
       // overload.
       int msgDirection = msgContext.getDirection();
       String msgID = msgContext.getMessageID();
       return createAuditTransactionEntry(msgDirection, msgID);
    }

    /**
     * @param msgDirection
     *            int
     * @param msgID
     *            String
     * 
     * @return AuditTransactionEntry
     */
    public AuditTransactionEntry
            createAuditTransactionEntry(int msgDirection, String msgID) {

       // Every new entry starts in PENDING status; only its state depends on direction.
       AuditTransactionEntry entry = DbAccessFactory.createAuditTransactionEntry();

       boolean hostInitiates = false;

       // Direction 2 (outbound) records the message as received from PP, any other direction as
       // received from TP. The local hostInitiates flag is set but does not feed the entry.
       if (msgDirection==2)   {
           hostInitiates = true;
           entry.setState("RECEIVED_FROM_PP");
       }
       else	{
    	   entry.setState("RECEIVED_FROM_TP");
       }

       entry.setStatus("PENDING");
       
       entry.setMessageID(msgID);

       return entry;
    }

    /**
     * @param ftpClient IFTPFlavorClient
     * @param ftpRepl IFTPFlavorReply[]
     * @param userArg String
     * @param trace BCTrace
     * 
     * @return String
     */
    public String postProcessFtpget(IFTPFlavorClient ftpClient, IFTPFlavorReply[] ftpRepl,
            String userArg, BCTrace trace) {
       // Default post-processing after an FTP get yields null; a protocol overrides this to return
       // its own result string.
       return null;
    }

    /**
     * Delegates with the second entry of the file list.
     * 
     * @param ftpClient IFTPFlavorClient
     * @param ftpRepl IFTPFlavorReply[]
     * @param files String[]
     * @param trace BCTrace
     * 
     * @return String
     */
    public String postProcessFtpget(IFTPFlavorClient ftpClient, IFTPFlavorReply[] ftpRepl,
            String[] files, BCTrace trace) {
       // Null or single-element arrays return null without delegating; e.g. {"a","b","c"} passes
       // "b" on.
       if (files != null && files.length > 1) {
           return postProcessFtpget(ftpClient, ftpRepl, files[1], trace);
       } else {
           return null;
       }
    }

    /**
     * @param ftpClient IFTPFlavorClient
     * 
     * @return String
     */
    public String constructFtpgetMask(IFTPFlavorClient ftpClient) {
        // The get mask is the transport's mask properties as configured; a null client fails here.
        return ftpClient.getTransport().getMaskProperties();
    }

    /**
     * @param RuntimeBO byte[]
     */
    public void processRelayMessage(byte[] RuntimeBO) {
    }

   /**
    * No-op default for relayed serialized objects.
    */
   public void processRelayMessage(Serializable objectInstance, BCTrace trace)
   {
   }


   /**
    * No-op default for miscellaneous byte messages.
    */
   public void processMiscMessage(byte[] Id) {
   }

   /**
    * No-op default for miscellaneous serialized objects.
    */
   public void processMiscMessage(Serializable objectInstance, BCTrace trace)
   {
   }


    /**
     * Rebuilds a transaction context from serialized bytes and wraps it in a reply context; null
     * input returns null, and any exception is traced and also yields null, or the partly built
     * context if syncing failed.
     */
    public IBMsgReplyContext processHiberAlertMessage(byte[] RuntimeHiber, BCTrace trace)
    {
        IBMsgReplyContext replyContext = null;
        try {

             SyncReply srep = null;
            TransactionContext tranCont = null;
            if (RuntimeHiber != null) {

                // Deserializes with the runtime utility; a payload that is not a
                // TransactionContext raises ClassCastException, caught below.
                tranCont =(TransactionContext) RuntimeUtils.sGetObjectFromBytes(RuntimeHiber);

                replyContext = createIBMsgReplyContext
                    (
                        srep,
                        null
                    );

                // Copies state from the restored transaction into the reply so the reply can be
                // routed back like the original.
                replyContext.syncupWithTransactionContext(tranCont);
            }

        } catch (Exception e) {

            trace.error(e);
        }

        return replyContext;
    }

    /**
     * @param objectInstance Serializable
     * @param trace BCTrace
     * 
     * @return IBMsgReplyContext
     */
    public IBMsgReplyContext processHiberAlertMessage(Serializable objectInstance, BCTrace trace)
    {
        // Same outcome as the byte form, but the transaction context is read from an
        // already-deserialized alert object.
        IBMsgReplyContext replyContext = null;
        try {

            SyncReply srep = null;
            // the alert is the hibernator's HiberResponse; the alerts of expired conversations
            // carry no context, so they get no reply context
            TransactionContext tranCont = ((HiberResponse) objectInstance).getTransactionContext();
            if (tranCont != null) {

                replyContext = createIBMsgReplyContext
                    (
                        srep,
                        null
                    );

                // Syncing the context is what makes the otherwise empty reply usable.
                replyContext.syncupWithTransactionContext(tranCont);
            }
        } catch (Exception e) {
            trace.error(e);
        }

        // Null when the alert had no context or processing failed.
        return replyContext;
    }

    /**
     * @param replySentToDMZ IBMsgReplyContext
     * @param confirmation Confirmation
     * @param confCode String
     * @param confMsg String
     * @param trace BCTrace
     */
    public void processHiberSyncReplyConfirmation(IBMsgReplyContext replySentToDMZ,
                             Confirmation confirmation, String confCode,
                             String confMsg, BCTrace trace)
    {
    }

    /**
     * @param resendData ResendData
     * @param trace BCTrace
     * 
     * @return Object
     * 
     * @throws RuntimeTransportException
     */
    public Object processResendMessage(ResendData resendData, BCTrace trace)
	        throws RuntimeTransportException {

        // The interaction type selects one of three paths: simulate MSH to BMH, simulate BMH to
        // MSH, or a real resend through the communicator.
        String iType = resendData.getInteractionType();

        // equals is called on the type, so resend data without an interaction type fails with a
        // NullPointerException.
        if (iType.equals(InterCompCommunicator.IC_SIMULATE_MSHMSG)) {

            // The payload must be an inbound context here; the simulation returns nothing to the
            // caller.
            InterCompCommunicator.sSimulateMSHToBMHMessage((IBMessageContext) resendData.getData());
            return null;
        }

        else if (iType.equals(InterCompCommunicator.IC_SIMULATE_BMHMSG)) {

            // Only this path returns a value: the result of simulating the outbound message back
            // to the MSH.
            return InterCompCommunicator.sSimulateBMHToMSHMessage((OBMessageContext) resendData.getData());
        } else {

            // Any unrecognised type is treated as a real resend; failures surface as
            // RuntimeTransportException.
            BoCommunicator.sResendMsg(resendData, trace);
        }

        return null;
    }

    /**
     * @param protocolSpecificFlds HashMap
     * @param msgDirection int
     * @param toPartnerName String
     * @param fromPartnerName String
     * @param operationID String
     * 
     * @return IDecision
     */
    public IDecision
            getSmartRouteInformation(HashMap protocolSpecificFlds, int msgDirection,
                                     String toPartnerName, String fromPartnerName, String operationID) {
       // Returns null when no smart-route manager is available or any of the partner names or
       // operation ID is missing.
       IDecision decision = null;
       ISmartRouteClient base = RuntimeBootstrap.sGetInstance().getSmartRouteMgr();
       if (base == null || toPartnerName == null || fromPartnerName == null
                || operationID == null) {
           return decision;
       }
       // Same direction convention as the audit builders: 2 is outbound, anything else inbound.
       String inited = (msgDirection==2) ? "outbound" : "inbound";
       IRequest smartReq = base.createRequest(mProtocolName, fromPartnerName, toPartnerName,
                inited, operationID);
       // Protocol-specific fields are optional; when given, they are copied into the request's
       // protocol section.
       if (protocolSpecificFlds!=null){
           smartReq.createProtocolSpec()
                .put(protocolSpecificFlds);
       }
       // The route decision comes from the manager; this method adds no caching or fallback.
       decision = base.getRoute(smartReq);

       return decision;

    }

    public String getProtocolName() {
        return mProtocolName;
    }
    public String getProtocolVersion() {
        return mProtocolVersion;
    }

    /**
     * True unless init found shadow duality testing supported.
     */
    public boolean useShadowCredOnly() {
        return m_tstShadowOnly;
    }

    /**
     * Default: SOAP over JMS is not used.
     */
    protected boolean useSoapJms() {
        return false;
    }
    
    /**
     * Handle orphan msg error
     * @param protocolName String
     * @param msgDirection String
     * @param serviceLocation String
     * @param opLocation String
     * @param errorCode String
     * @param errorMsg String
     * @param data Object
     * @param trace BCTrace
     * 
     * @return String
     */
    public static String sHandleOrphanMsgError(String protocolName, String msgDirection,
            String serviceLocation, String opLocation, String errorCode, String errorMsg, Object data, BCTrace trace) {
        // First tries the handler of the extension registered for the protocol; if there is none,
        // it declines, or it throws GtwyRuntimeException, a generic handler from a plain base
        // instance handles the error.
        boolean orphanMsgHandled = false;
        RuntimeExtension extension = null;
        OrphanMsgErrorHandler handler = null;
        try {
            // A null or unregistered protocol name goes straight to the generic path.
            if (protocolName != null && sExtensionMap.containsKey(protocolName)) {
            	 extension = (RuntimeExtension) sExtensionMap.get(protocolName);
                 handler = extension.fetchOrphanMsgErrorHandler();
                if (handler != null) {
                    orphanMsgHandled =  handler.handleOrphanMsgError(msgDirection, serviceLocation, opLocation,
                            errorCode, errorMsg, data, trace);
                }
            }
        } catch (GtwyRuntimeException e) {
        	// The exception is only traced; orphanMsgHandled stays false, so the generic handler
        	// still runs.
        	trace.error(e);
        }
        
        //If orphan msg is not handled in above section, then proceed with generic processing
        if (!orphanMsgHandled) {
        	// A fresh base instance is used because no registered extension handled the error; its
        	// handler takes the same arguments.
        	RuntimeExtension runtimeExtn = new RuntimeExtension();
        	handler = runtimeExtn.fetchOrphanMsgErrorHandler();
        	handler.handleOrphanMsgError(msgDirection, serviceLocation, opLocation, errorCode, errorMsg, data, trace);
        }
        
        // Reads the response from whichever handler ran last, protocol-specific or generic.
        return handler.getHandlerResponse();
    }

    /**
     * @param protocolName String
     * @param ext RuntimeExtension
     */
    public static void sAddExtension(String protocolName, RuntimeExtension ext) {
    		// Registers or replaces the extension for a protocol name; a later call with the same
    		// name overwrites the earlier one.
    		sExtensionMap.put(protocolName, ext);
    }

    /**
     * @param protocolName String
     * @param className String
     * 
     * @return RuntimeExtension
     * 
     * @throws GtwyRuntimeException
     */
    public static RuntimeExtension sCreateExtension(String protocolName, String className)
            throws GtwyRuntimeException {

        // A null class name returns null without touching the registry.
        RuntimeExtension extension = null;

        if (className != null) {

            Class extClass = null;
            if (className == null) {
                throw new GtwyRuntimeException("Runtime Extension class not defined");
            }

            try {
                // Loads by name and instantiates with the no-argument constructor; a class that is
                // not a subclass fails the cast below.
                extClass = Class.forName(className);
                extension = (RuntimeExtension) extClass.newInstance();

            } catch (ClassNotFoundException e) {
                // a missing class is tolerated for BE and Tibbr
                if("BE".equals(protocolName) || "Tibbr".equals(protocolName)) {
                    return null;
                }
                throw new GtwyRuntimeException("Runtime Extension class not found", e);

            } catch (InstantiationException e) {
                throw new GtwyRuntimeException("Runtime Extension class cannot be instantiated", e);

            } catch (IllegalAccessException e) {
                throw new GtwyRuntimeException("Runtime Extension class is illegally accessed", e);

            } catch (ClassCastException e) {
                throw new GtwyRuntimeException("Runtime Extension class needs to be an extension of "
                        + RuntimeExtension.class.getName() + " class");
            }

            // Registers only after successful creation, replacing any previous extension under the
            // same name.
            sExtensionMap.put(protocolName, extension);
        }
        return extension;
    }

    /**
     * @param ids String[]
     * @param trace BCTrace
     * 
     * @return int
     */
    public int handleCancelledTransactions(final String[] ids, final BCTrace trace) {
    	// Default reports zero cancelled transactions handled.
    	return 0;
    }

    /**
     * @param protocolName String
     * 
     * @return boolean
     */
    public static boolean sHasRuntimeExtension(String protocolName) {
        // Checks registration only; a name mapped to null would still count as present.
        return ((sExtensionMap != null) ? sExtensionMap.containsKey(protocolName) : false);
    }

    /**
     * @param protocolName String
     * 
     * @return RuntimeExtension
     * 
     * @throws GtwyException
     */
    public static RuntimeExtension sFetchExtension(String protocolName) throws GtwyException {
        RuntimeExtension extension;
        // Both an unregistered name and a name mapped to null end in the exception below.
        extension = (RuntimeExtension) sExtensionMap.get(protocolName);

        if (extension == null) {
            //should never be the case
            throw new GtwyException("500",
                    "Internal System Error: Failed to look up protocol extension for: "
                            + protocolName);
        }

        return extension;
    }

    /**
     * No-op failover hooks, called by ftOwnerNotify when this node gains or loses the primary
     * role.
     */
    public void becameFtPrimary() {}
    public void lostFtPrimary() {}

    /**
     * @param participant String
     * @param timeStamp long
     * 
     * @return CfgUpdateInfo
     */
    public CfgUpdateInfo getUpdateInfo(String participant, long timeStamp) {
        // Default offers no configuration update information.
        return null;
    }

    /**
     * Notifies every registered extension of gaining or losing FT primary ownership.
     * 
     * @param possess boolean
     */
    public static void ftOwnerNotify(boolean possess) {
        // Iterates every registered extension; null entries are skipped, and each other extension
        // gets exactly one of the two hooks, chosen by possess.
        Iterator it = sExtensionMap.values().iterator();

        while (it.hasNext()) {
            RuntimeExtension rx = (RuntimeExtension) it.next();

            if (rx == null) {
                continue;
            }

            if (possess) {
                rx.becameFtPrimary();
            } else {
                rx.lostFtPrimary();
            }
        }
    }
    
    /**
     * Get list of all the registered protocols
     * @return String[] - Protocol Name list
     */
    public static String[] getRegisteredProtocols(){
        // Snapshot of registered names in map order, which HashMap does not keep stable; empty
        // when nothing is registered.
        String[] protocols = (String[])sExtensionMap.keySet().toArray(new String[0]);
        return protocols;
    }
    
    /**
     * A participant counts as not in sync by default.
     */
    public boolean getSyncStatus(String participantName) {
        // Returns false unless overridden by the protocol
        return false;
    }

    /**
     * Default: no participants are reported out of sync.
     */
    public String[] getOutOfSyncList() {
        return new String[0];
    }

    /**
     * Default ignores the listener, so the getter below still returns null.
     */
    public void setConfigSyncListener(IParticipantConfigListener l) {
    }

    public IParticipantConfigListener getConfigSyncListener() {
        return null;
    }
    
    /**
     * @param msh
     * @param path
     * @param trace
     * @return
     */
    @Deprecated
    protected IDir getDirectory(IBMSHService msh, String path, BCTrace trace) 
    {
        // Default supplies no directory handle.
        return null;
    }
    
    /**
     * @param msh
     * @param path
     * @param trace
     * @return
     */
    @Deprecated
    protected IFile getFile(IBMSHService msh, String path, BCTrace trace) 
    {
        // Default supplies no file handle.
        return null;
    }
    
    /**
     * Grammar stored by init; null before init runs.
     */
    public IProtocolGrammar getGrammar() { 
        return grammar;
    }

	public static PartnerThreadContext getPartnerContext() {
		// Returns the calling thread's partner context, or null if none was set on this thread.
		return mPartnerLocal.get();
	}
	
	public static void setPartnerContext(PartnerThreadContext context) {
		// Any earlier context on this thread is replaced by the given one; passing null stores
		// null.
		PartnerThreadContext c = mPartnerLocal.get();
		if (c != null) mPartnerLocal.remove();
		mPartnerLocal.set(context);
	}

	public static void unsetPartnerContext() {
		// Should follow setPartnerContext on the same thread so pooled threads do not carry an old
		// partner context forward.
		mPartnerLocal.remove();
	}
	
	public static String getAllOperationListforPX() {
		// Null when the thread has no partner context; otherwise its operation list as stored.
		PartnerThreadContext ctxt = mPartnerLocal.get();
		if (ctxt == null) return null;
		return ctxt.getOpList();
	}
	
	
	public Map getOperations(IParticipant fromTP, IParticipant toTP, String protocolName, boolean inbox) {
		// Finds the agreement between the two participants; no agreement means null.
		IBizAgreement agr = m_repo.getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(fromTP, toTP);
		if (agr == null) {
			return null;
		}
		// The binding is looked up by this extension's protocol name; no binding means null.
		IProtocolBinding pb = agr.getBindingByName(this.getProtocolName());
		if (pb == null) {
			return null;
		}
		// An allow-all binding returns all interfaces of its grammar instead of a participant
		// view.
		if (pb.isAllowAllOps()) {
			return pb.getGrammar().getInterfaces(true);
		}
		// Inbox picks the receiving participant's view, otherwise the sender's; a missing view
		// raises a NullPointerException.
		if (inbox) {
			return pb.getViewByName(toTP.getName()).getAllOperations();
		} else {
			return pb.getViewByName(fromTP.getName()).getAllOperations();
		}
		
		
	}
	
	public int getOperationLevel(String protocolName) {
		// Default operation level is 3 for every protocol name.
		return 3;
	}
	
	public byte[] getSpotFireWar() {
		// Default returns an empty byte array, never null.
		return new byte[0];
	}

	public boolean isValidType(String processingType, String payloadType, BCTrace trace) {
		// Default accepts any processing and payload type combination.
		return true;
	}

	public String[] getNextActionType(String processingType, String payloadType, MessageContext msgContext, BCTrace trace) {
		// Default next action is the payload type itself, as a single-element array.
		return new String[]{payloadType};
	}

	public String[] getNextActionType(String processingType, String payloadType, MessageContext msgContext, String currentActionType, BCTrace trace) {
		// Same default; the current action type is ignored.
		return new String[]{payloadType};
	}

	public String[] getNextActionType(String processingType, String payloadType, MessageContext msgContext, String currentActionType, boolean mayBeAck, BCTrace trace) {
		// Same default; neither the current action type nor the acknowledgement flag changes the
		// result.
		return new String[]{payloadType};
	}

	public String[] getGeneralAckActionType(String processingType, String payloadType, MessageContext msgContext, BCTrace trace) {
		// The general acknowledgement action also defaults to the payload type alone.
		return new String[]{payloadType};
	}
}
