package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.cfg.common.BCCAQHMessageEnvelopeConstants;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.DupDetectionTransactionEntry;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.naesb.INaesbMessageObject;
import com.tibco.ax.fw.runtime.hibernation.BCHibernator;
import com.tibco.ax.fw.runtime.hibernation.HiberRequest;
import com.tibco.ax.fw.runtime.hibernation.HiberResponse;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.runtime.transport.recovery.MsgDescriptor;
import com.tibco.ax.fw.runtime.transport.recovery.Policy;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryIdentifier;
import com.tibco.ax.fw.runtime.util.monitor.MonitoredInfo;
import com.tibco.ax.fw.runtime.util.monitor.MonitoredInfoSource;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This containes the business object info in the message and also the context of
 * the message. (e.g. The inbound transport which got the message, outbound
 * transport which delivered the response, private process info which will do
 * message processing (business logic), start/end processing time of the
 * message, etc) Also the status of the message processing.
 */
@SuppressWarnings({"PMD.TooManyFields","PMD.FieldDeclarationsShouldBeAtStartOfClass","PMD.FinalFieldCouldBeStatic","PMD.ImmutableField"})
public abstract class MessageContext implements RuntimeConstants, Serializable, MonitoredInfoSource{

    // Keeps serialized MessageContext instances readable across rebuilds; changing it makes
    // previously serialized contexts fail to deserialize.
    static final long serialVersionUID = 7475281646220420836L;

    /** unique message context id (for debug) */
    private final String mID;

    /**
     * message direction, either inbound or outbound
     */
    private int mMsgDirection;

    /**
     * unique ID of this message, this is used for auditing and in exception for
     * easier access to exception details in the database.
     */
    protected String mMessageID;

    /**
     * inbound protocol name
     */
    protected String mBusinessProtocol;

    /**
     * business object
     */
    protected BusinessMessage mBusinessMsg;

    /**
     * transaction context, keep information related with the whole transaction
     * like: all outbound messages associated with transaction
     */
    protected TransactionContext mTransactionContext;

    /**
     * partner who originally sent message when a (inbound) message is
     * translated by outbound private process, then fromPartner will be the
     * partner who supplied original source message.
     */
    protected transient IParticipant mFromPartner;

    /**
     * partner to whom message is sent. if inbound transport indicates that it
     * doesn't have identified partner then toPartner will be not present. if
     * inbound transport indicates clearly the partner (eg. ebXML transports)
     * then toPartner possibly will be present, but it may still be evaluated by
     * the corresponding forwarding private process. (this is to ensure that
     * atleast one point (the private process) has control over the end-to-end
     * message flow)
     */
    protected transient IParticipant mToPartner;

    // Unlike mFromPartner this name is not transient, so it survives serialization;
    // getFromParticipant falls back to looking the partner up by this name when the object is
    // null.
    protected String mFromPartnerName;

    // Serialized in place of the transient mToPartner; getToParticipant looks the partner up by
    // this name when the object is null.
    protected String mToPartnerName;

    /**
     * operationID from partner profile of protocol type. Ex. "Establish" in
     * RNIF. operation ID is added for Message auditing.
     */
    protected String mOperationID;

    /**
     * documentID generated for proper auditing, if possible this is set in
     * inbound transport for example company specific transports can evaluate
     * this from source message and put the value in docID member. document id
     * is a constructed string using docType + schemaVersion
     */
    protected String mDocumentID;

    /**
     * getting the configuration persistence manager
     */
    protected transient IConfigReader mConfigReader;

    /**
     * AUDITING
     */
    protected transient ILogAccess mAuditHandle;

    /**
     * Message failed flag. is set in gateway main program
     */
    protected boolean mMsgFailed;

    /**
     * fingerprint of msg for duplicate checking in outbound
     */
    protected String mFingerPrint;

    /**
     * exception occurred when processing a message
     */
    MessageException mException;

    // createTransactionContext copies this into the new transaction context as its original
    // transport, so it must be set before that call.
    private String mTransportType;

    /**
     * Message identifier in the recovery store.
     */
    private RecoveryIdentifier mRecID;

    private String mSequencerId;

    protected String mPartnerID;
    protected String mPartnerDomain;
    protected String mHostID;
    protected String mHostDomain;

    // Set once per constructor from the protocol's runtime extension; it stays false when that
    // lookup throws.
    private boolean wantSoapJms = false;

    protected String mOperationType = null;

    private IPrivProcMessageInfo mPPMsgInfo;

    /** Best practise
     *  boolean isNaesbMessage – to permit the routing to NAESBProcessor if inbound and from NAESBBO if outbound
     */
    protected boolean isNaesbMessage ;

    /** Best practise
     * String msgType – either request or response
     */
    protected String naesbMsgType ;

    /** Best practise
     * INaesbMessageObject naesbMessageObj – permitting the routing to NAESBProcessor if inbound and from NAESBBO if outbound
     */
    protected INaesbMessageObject naesbMessageObj ;

    // Both constructors assign a fresh empty map, and the getter hands out this same map, so
    // callers add entries to it directly.
    protected Map<String, String> mCaqhMap ;

    protected boolean isCAQHMessage;

    protected BCCAQHMessageEnvelopeConstants mCAQHType;

    protected boolean isCAQHBatch;

    protected boolean isCAQHPullRequest;

    protected String payloadID;

    // Runs from the base constructors, before any subclass field initializers or constructor body.
    // Implementations may read mBusinessProtocol, mMsgDirection and mID, which are already set,
    // but not subclass state.
    protected abstract BusinessMessage createBusinessMsg (Object msg);

    protected abstract String inferOperationID();

    public abstract Transport getRuntimeTransport();

    public MessageContext(String protocol, Object message, String msgCtxtID, int direction) {
        this(protocol, message, null, msgCtxtID, direction);
    }

    // A null uniqueID gets a new hex UUID; any other value is kept as the message ID. The protocol
    // is assigned first because both createBusinessMsg and maybeSoapJms depend on it.
    public MessageContext(String protocol, Object message, String uniqueID, String msgCtxtID, int direction) {

        mBusinessProtocol = protocol;
        mMsgDirection = direction;
        mID = msgCtxtID;
        mBusinessMsg = createBusinessMsg (message);

        if (uniqueID == null) {
            mMessageID = createUniqueID();
        }
        else {
            mMessageID = uniqueID;
        }
        mCaqhMap = new HashMap<>();
        maybeSoapJms();

    }

    // Derived context: shares the same TransactionContext object and protocol as msgContext, but
    // always gets a new message ID. Partners, operation ID and document ID are not carried over.
    public MessageContext(MessageContext msgContext, Object message, String msgCtxtID, int direction) {

        mID = msgCtxtID;
        mMsgDirection = direction;

        mMessageID = createUniqueID();
        mBusinessProtocol = msgContext.mBusinessProtocol;
        mBusinessMsg = createBusinessMsg (message);
        mTransactionContext = msgContext.mTransactionContext;
        mCaqhMap = new HashMap<>();
        maybeSoapJms();

    }

    // Returns null until a transaction context has been created, retrieved or synced.
    public String getTransactionID() {
        return (mTransactionContext != null ? mTransactionContext.getTransactionID() : null);
    }

    /**
     * get runtime configuration handle
     *
     * @return the runtime configuration handle
     */
    protected IRepository getRuntimeConfigHandle() {
        return RuntimeBootstrap.sGetInstance().getConfigHandle();
    }

    /**
     * Get a store of partner profiles
     *
     * @return the store of partner profiles
     */
    public IPProfileStore getParticipantStore() {
        return getRuntimeConfigHandle().getPProfileStore();
    }

    /**
     * Get a "from" participant (the initiator of the transaction)
     */
    public IParticipant getFromParticipant() {

        // The name lookup is repeated on every call and its result is not stored in mFromPartner.
        // Returns null when neither the object nor the name is set.
        return ((mFromPartner != null) ? mFromPartner : (mFromPartnerName != null ? getParticipantStore().getProfileByName(mFromPartnerName) : null));
    }

    /**
     * Get a "to" participant (the recipient of the transaction). It is the
     * specification for inbound message that will tell, who is the intended
     * recipient (if possible), and pass this to the context. If it is not
     * possible to infer who is the recipient, then null will be returned; Non
     * null is always returned when the message is going out. However in some
     * cases inbound adapters will indicate that they don't have the recipient
     * and the outbound adapter has to infer who is the recipient.
     *
     * @return the "to" participant
     */
    public IParticipant getToParticipant() {

        // Same fallback as getFromParticipant: the profile is looked up by name on each call and
        // is not cached.
        return ((mToPartner != null) ? mToPartner : (mToPartnerName != null ? getParticipantStore().getProfileByName(mToPartnerName) : null));
    }

    public String getFromParticipantName() {
        return mFromPartnerName;
    }

    public String getToParticipantName() {
        return mToPartnerName;
    }

    public BusinessMessage getBusinessMsg() {
        return mBusinessMsg;
    }

    public String getProtocolName() {
        return mBusinessProtocol;
    }

    public final String getID() {
        return mID;
    }

    /**
     * create a unique ID
     *
     * @return created unique string
     */
    protected String createUniqueID() {
        return UUIDHexGenerator.newUUID();
    }

    public String getMessageID() {
        return mMessageID;
    }

    public void setException(MessageException msgProcessingException) {
        mException = msgProcessingException;
    }

    public MessageException getException() {
        return mException;
    }

    public int getDirection() {
        return mMsgDirection;
    }

    public String getDirectionAsString() {
        // Only direction value 1 reads as "Inbound"; every other value, including 0, reads as
        // "Outbound".
        return ((mMsgDirection == 1) ? "Inbound" : "Outbound");
    }

    /**
     * Allow access to get the operation ID maintained in this class
     *
     * @return The operation ID as a string
     */
    public String getOperationID() {
        return mOperationID;
    }

    /**
     * Allow access to set the operation ID maintained in this class
     *
     * @param opID the operation ID to set
     */
    public void setOperationID(String opID) {
        mOperationID = opID;
    }

    /**
     * Allow access to get the document ID maintained in this class
     *
     * @return document ID as a string
     */
    public String getDocumentID() {
        return mDocumentID;
    }

    /**
     * Allow access to set the document ID maineined in this class
     *
     * @param docID the document ID to set
     */
    public void setDocumentID(String docID) {
        mDocumentID = docID;
    }

    /**
     * Attach private process related info to this message context. The info
     * will be used later on to assist the correlation of requests and their
     * responses.
     *
     * @param info the private process related info that is to be attached to
     *            this message context
     */
    public void setPPMsgInfo(IPrivProcMessageInfo info) {
        mPPMsgInfo = info;
    }

    /**
     * Return private process related info that is attached to this message
     * context.
     *
     * @return the private process related info
     */
    public IPrivProcMessageInfo getPPMsgInfo() {
        return mPPMsgInfo;
    }

    /**
     * Gets the auditing handle from the factory
     *
     * @return the audit handle
     */
    public ILogAccess getAuditHandle() {
        // Fetched lazily and cached. The field is transient, so after deserialization the first
        // call fetches a new handle.
        return (mAuditHandle != null ? mAuditHandle : (mAuditHandle = DbAccessFactory.getAuditLogHandle()));
    }

    /**
     * Gets the config info from the runtime config handle.
     *
     * @return the config info
     */
    public IConfigReader getConfigReader() {
        // The reader is looked up for the protocol current at the first call and then reused on
        // later calls.
        return (mConfigReader != null ? mConfigReader : (mConfigReader = getRuntimeConfigHandle().getReader(mBusinessProtocol)));
    }

    public void setMsgFailed(boolean hasFailed) {
        mMsgFailed = hasFailed;
    }

    public boolean getMsgFailed() {
        return mMsgFailed;
    }

    /**
     * set the finger print of the message for duplicate detection
     *
     * @param dupDetectTrEntry - DupDetectionTransactionEntry
     */
    public void setFingerPrint(DupDetectionTransactionEntry dupDetectTrEntry) {
        // dupDetectTrEntry must be non-null; only its fingerprint string is kept.
        mFingerPrint = dupDetectTrEntry.getFingerPrint();
    }

    /**
     * remove duplicate detection entries, if duplicate detection is enabled but
     * there was an error while sending the outbound message
     *
     * @param trace - BCTrace
     */
    public void removeDupDetectEntry(BCTrace trace) {
        // Failures are only traced, never thrown, so the caller's error handling for the failed
        // send continues regardless.
        try {
            // Does nothing when no fingerprint was recorded, whether it is null or empty.
            if (StringUtils.isNotEmpty(mFingerPrint)) {
                DupDetectionTransactionEntry transactionEntry = DbAccessFactory.createDupDetectTransactionEntry();
                transactionEntry.setProtocolName(mBusinessProtocol);
                // The entry to remove is identified by protocol, this server's name and the
                // fingerprint.
                transactionEntry.setInstallationName(RuntimeBootstrap.sGetServerName());
                transactionEntry.setTransactionEntryField("FINGER_PRINT", mFingerPrint);
                getAuditHandle().removeDupDetectEntry(transactionEntry);
                trace.debug("Removed " + mBusinessProtocol + " duplicate entry for fingerprint [" + mFingerPrint
                        + "]");
            }
        } catch (Exception ex) {
            trace.error("Failed to remove " + mBusinessProtocol + " duplicate tansaction entry with fingerprint ["
                    + mFingerPrint + "]: " + ex.getMessage());
        }
    }

    public TransactionContext getCurrentTransactionContext() {
        return mTransactionContext;
    }

    public void setAuditContext(AuditTransactionContext auditTransactionContext) {
        // Requires a transaction context to exist; call createTransactionContext,
        // retrieveTransactionContext or syncupWithTransactionContext first. The same applies to
        // the audit accessors below.
        mTransactionContext.setAuditContext(auditTransactionContext);
    }

    /**
     * @return Returns the AuditTransactionContext.
     */
    public AuditTransactionContext getAuditContext() {
        return mTransactionContext.getAuditContext();
    }

    /**
     * @param auditTransactionEntry The auditTransactionEntry to set.
     */
    public void setAuditEntry(AuditTransactionEntry auditTransactionEntry) {
        mTransactionContext.setAuditEntry(auditTransactionEntry);
    }

    /**
     * @return Returns the auditTransactionEntry.
     */
    public AuditTransactionEntry getAuditEntry() {
        return mTransactionContext.getAuditEntry();
    }

    /**
     * Call retrieveTransactionContext with lockOnResurrect set to true
     *
     * @param trID
     * @param trace
     * @throws GtwyException
     */
    public void retrieveTransactionContext(String trID, BCTrace trace) throws GtwyException {
        // The lockOnResurrect flag defaults to true.
        retrieveTransactionContext(trID, true, trace);
    }

    // A null trID creates a new transaction context instead of resurrecting one. Otherwise the
    // hibernated context is loaded and adopted, and its partner names are resolved to profiles
    // again.
    public void retrieveTransactionContext(String trID, boolean lockOnResurrect, BCTrace trace) throws GtwyException {
        TransactionContext trContext = null;
        if (trID == null) {
            // create the Object
            createTransactionContext(trace);
            // We do not need to go from here.
            return;
        }

        try {
            BCHibernator hiber = new BCHibernator(trace);
            // Passes the caller's lock choice to the hibernator before it resurrects the context.
            hiber.lockOnTransition(lockOnResurrect);
            HiberResponse response = hiber.resurrect(trID, this.mBusinessProtocol, trace);
            trContext = response.getTransactionContext();
        } catch (B2BException e) {
            // Hibernator failures surface as GtwyException with code OB-RESURRECT, with the
            // original exception kept as the cause.
            throw new GtwyException(
                    "OB-RESURRECT",
                    "Error retrieving transaction context",e);
        }

        // if transaction exists put fromParticipant and toParticipant in
        // outbound messageContext as
        // they were in inbound messageContext
        if (trID != null) {
            // put fromParticipantName and toParticipantName
            // received when processing of inbound message started
            syncupWithTransactionContext(trContext);
        }
    }

    public void updateHiberTransaction(String hiberID, Long expiry, BCTrace trace) throws GtwyException {
        try {
            BCHibernator hiber = new BCHibernator(trace);
            // Replaces the stored transaction context under hiberID with the current one and the
            // new expiry.
            hiber.update(new HiberRequest(hiberID, expiry, this.mTransactionContext), trace);

        } catch (B2BException ex) {
            throw new GtwyException(
                    "OB-HIBER-UPDATE",
                    "Error updating hibernated transaction context with hiberID='" + hiberID + "', details:"
                            + ex.getMessage(), ex);
        }
    }

    public void removeHiberTransaction(String hiberID, BCTrace trace) throws GtwyException {
        try {
            BCHibernator hiber = new BCHibernator(trace);
            hiber.remove(hiberID, trace);
        } catch (B2BException ex) {
            throw new GtwyException(
                    "OB-HIBER-REMOVE",
                    "Error removing hibernated transaction context with hiberID='" + hiberID + "', details:"
                            + ex.getMessage(), ex);
        }
    }

    // Stores the current transaction context under hiberID with the given expiry. Failures become
    // GtwyException OB-HIBER.
    public void hibernateTransaction(String hiberID, Long expiry, BCTrace trace) throws GtwyException {
        try {
            BCHibernator hiber = new BCHibernator(trace);
            hiber.hibernate(new HiberRequest(hiberID, expiry, this.mTransactionContext), trace);
        } catch (B2BException ex) {
            throw new GtwyException(
                    "OB-HIBER",
                    "Error hibernating transaction context with hiberID='" + hiberID + "', details:"
                            + ex.getMessage(), ex);
        }
    }

    // The protocol's extension builds the transaction context together with its audit context and
    // audit entry. A GtwyException is only traced.
    public void createTransactionContext(BCTrace trace) {
        TransactionContext tc = null;
        try {
            RuntimeExtension extension = RuntimeExtension.sFetchExtension(this.mBusinessProtocol);
            // need to call before we set the transactionContext field, else mix ups
            tc = (extension == null)? null : extension.createTransactionContext(this, trace);
            if (tc != null) {
                tc.setAuditContext(extension.createAuditTransactionContext(this));
                tc.setAuditEntry(extension.createAuditTransactionEntry(this));
            }
            this.mTransactionContext = tc;
            // Records the transport type at creation time as the transaction's original transport.
            if (tc != null) {
                this.mTransactionContext.setOrigTransport(this.getTransportType());
            }
        } catch (GtwyException e) {
            // only the trace is printed, the exception is not rethrown
            trace.error(e);
        }

        //Resending message by an operator needs resendUsername
        //namely, it resends msg with username of the operator who performs resending
        //if no username comes, which means it comes from some application, no effect
        try {
        	// The payload is expected to be a HashMap. Any other shape, or a missing key, lands in
        	// the empty catch, so tagging a resend is optional.
        	MessageData mData = this.getBusinessMsg().getMessage();
        	HashMap msg = (HashMap)mData.getMessage();

        	String resendUsername = (String)msg.get("resendUsername");
        	// Only a non-empty username is written to the audit summary.
        	if(resendUsername != null && resendUsername.length() > 0){
        		this.mTransactionContext.mAuditContext.setSummaryField(AuditTransactionContext.RESEND_USERNAME, resendUsername);
        	}
        }catch (Exception e) {
		}
    }

    // Adopts trContext as-is and refreshes both partner objects from the profile store by the
    // names the context carries.
    public void syncupWithTransactionContext(TransactionContext trContext) {
        mTransactionContext = trContext;

        IPProfileStore pstore = getParticipantStore();
        // get the partner information from the partner store
        setFromPartner(pstore.getProfileByName(trContext.getFromPartnerName()));
        setToPartner(pstore.getProfileByName(trContext.getToPartnerName()));
    }

    // Does nothing when there is no transaction context.
    public void prepareToHybernate() {
        if (mTransactionContext != null) // TODO: This may be tricky. If xact
                                            // context is null, then hybernation
                                            // shouldn't happen.
            mTransactionContext.prepareToHybernate(this);
    }

    // A null partner clears the object but keeps the previous name, so getFromParticipant can
    // still resolve it by that name.
    public void setFromPartner(IParticipant msgFromPartner) {
        this.mFromPartner = msgFromPartner;
        if (msgFromPartner != null) {
            this.mFromPartnerName = msgFromPartner.getName();
        }
    }

    // As with setFromPartner, null keeps the previous mToPartnerName.
    public void setToPartner(IParticipant msgToPartner) {
        this.mToPartner = msgToPartner;
        if (msgToPartner != null) {
            this.mToPartnerName = msgToPartner.getName();
        }
    }

    /**
     * @return Returns the transportType.
     */
    public String getTransportType() {
        return mTransportType;
    }

    /**
     * @param transportType The transportType to set.
     */
    public void setTransportType(String transportType) {
        this.mTransportType = transportType;
    }

    // Any exception, including one caused by a protocol with no extension, leaves wantSoapJms at
    // its current value, which is false on construction.
    private void maybeSoapJms() {
    	try {
    		RuntimeExtension extension = RuntimeExtension.sFetchExtension(this.mBusinessProtocol);
    		this.wantSoapJms = extension.useSoapJms();
    	} catch (Exception ignored) { }
    }

    public boolean isSoapJms() {
        return wantSoapJms;
    }

    /**
     * Message Context object cleanup done after processing
     */
    protected void cleanup() {
        // Delegates with true, so subclasses overriding cleanup(boolean) are reached from both
        // entry points.
        cleanup(true);
    }

    /**
     * Message Context object cleanup done after processing
     */
    protected void cleanup(boolean dr) {
        doBasicCleanup();
    }

    @Override
	public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(" Message context=" + mID);
        buf.append(", message id=" + mMessageID);
        buf.append(", protocol=" + mBusinessProtocol);
        return buf.toString();
    }

    // After this, the message ID, protocol, business message and transaction context are null, so
    // getters and toString report null. Partners, the recovery identifier and the CAQH map are
    // left as they were.
    protected void doBasicCleanup() {

        mMessageID = null;
        mBusinessMsg = null;
        mBusinessProtocol = null;
        mTransactionContext = null;
        mException = null;
    }

    protected void setRecoveryIdentifier(MessageData msgData) {
        setRecoveryIdentifier(msgData, Policy.POLICY_DEFAULT);
    }

    protected void setRecoveryIdentifier(MessageData msgData, Serializable extraInfo) {
        setRecoveryIdentifier(msgData, Policy.POLICY_DEFAULT, extraInfo);
    }

    protected void setRecoveryIdentifier(MessageData msgData, Policy policy) {
        setRecoveryIdentifier(msgData, policy, null);
    }

    // A null policy is treated as POLICY_DEFAULT. For both policies a message reference takes
    // precedence over the raw payload bytes.
    protected void setRecoveryIdentifier(MessageData mData, Policy policy, Serializable extraInfo) {
        if (policy == null) {
            policy = Policy.POLICY_DEFAULT;
        }

        String msgRef = mData.getMsgReference();
        Object msg = mData.getMessage();
        mRecID = null;

        if (policy == Policy.POLICY_DEFAULT) {
            if (msgRef != null) {
                mRecID = new RecoveryIdentifier(msgRef);
            }
            else if (msg instanceof byte[]) {
                // Byte-based identifier built with flag false under the default policy.
                mRecID = new RecoveryIdentifier((byte[]) msg, false);
            }
        }
        else
            if (policy == Policy.POLICY_THOROUGH) {
                if (msgRef != null) {
                    mRecID = new RecoveryIdentifier(msgRef);
                }
                else if (msg instanceof byte[]) {
                    // Byte-based identifier built with flag true under the thorough policy.
                    mRecID = new RecoveryIdentifier((byte[]) msg, true);
                }
            }

        if (mRecID != null) {
            mRecID.setExtraInfo(extraInfo);
        }
        mData.setRecoveryIdentifier(mRecID);
    }

    protected void setRecoveryIdentifier(MessageData mData, MsgDescriptor descriptor) {
        setRecoveryIdentifier(mData, descriptor, null);
    }

    protected void setRecoveryIdentifier(MessageData mData, MsgDescriptor descriptor, Serializable extraInfo) {
        // A null data or descriptor leaves both this context and msgData unchanged.
        if (mData == null || descriptor == null)
            return;

        mRecID = new RecoveryIdentifier(descriptor.getDescriptors());
        mRecID.setExtraInfo(extraInfo);
        mData.setRecoveryIdentifier(mRecID);
    }

    protected void setRecoveryIdentifier(MessageData mData, RecoveryIdentifier recID) {
        // A null mData changes nothing. A null recID is accepted and stored on both this context
        // and mData.
        if (mData == null)
            return;

        mRecID = recID;
        mData.setRecoveryIdentifier(mRecID);
    }

    public RecoveryIdentifier getRecoveryIdentifier() {
        return mRecID;
    }

    // Subclasses override this to report monitoring data; callers of the base version must accept
    // null.
    @Override
    public MonitoredInfo getMonitorInfo() {
        // Default no-op
        return null;
    }

    public void setSequencerId(String id) {
        mSequencerId = id;
    }

    public String getSequencerId() {
        return mSequencerId;
    }

	public String getHostDomain() {
		return mHostDomain;
	}

	public void setHostDomain(String hostDomain) {
		this.mHostDomain = hostDomain;
	}

	public String getHostID() {
		return mHostID;
	}

	public void setHostID(String hostID) {
		this.mHostID = hostID;
	}

	public String getPartnerDomain() {
		return mPartnerDomain;
	}

	public void setPartnerDomain(String partnerDomain) {
		this.mPartnerDomain = partnerDomain;
	}

	public String getPartnerID() {
		return mPartnerID;
	}

	public void setPartnerID(String partnerID) {
		this.mPartnerID = partnerID;
	}

    public String getOperationType()    {
		return mOperationType;
	}
    public void setOperationType( String operationType)   {
		this.mOperationType= operationType;
	}


    public boolean isNaesbMessage() {
		return isNaesbMessage;
	}

    public void setNaesbMessage(boolean isNaesbMessage) {
		this.isNaesbMessage = isNaesbMessage;
	}


	public String getNaesbMsgType() {
		return naesbMsgType;
	}

	public void setNaesbMsgType(String naesbMsgType) {
		this.naesbMsgType = naesbMsgType;
	}

	public INaesbMessageObject getNaesbMessageObj() {
		return naesbMessageObj;
	}

	public void setNaesbMessageObj(INaesbMessageObject naesbMessageObj) {
		this.naesbMessageObj = naesbMessageObj;
	}

    public Map<String, String> getCaqhMap() {
        return mCaqhMap;
    }

    public boolean isCAQHMessage() {
        return isCAQHMessage;
    }

    public void setCAQHMessage(boolean isCAQHMessage) {
        this.isCAQHMessage = isCAQHMessage;
    }

    public BCCAQHMessageEnvelopeConstants getCAQHMessageType() {
        return mCAQHType;
    }

    public void setCAQHMessageType(BCCAQHMessageEnvelopeConstants type) {
        mCAQHType = type;
    }

    public void setIsCAQHBatch(boolean isBatch) {
        this.isCAQHBatch = isBatch;
    }

    public boolean isCAQHBatch() {
        return this.isCAQHBatch;
    }

    public String getPayloadID() {
        return payloadID;
    }

    public void setPayloadID(String payloadID) {
        this.payloadID = payloadID;
    }

    public boolean isCAQHPullRequest() {
        return isCAQHPullRequest;
    }

    public void setCAQHPullRequest(boolean isCAQHPullRequest) {
        this.isCAQHPullRequest = isCAQHPullRequest;
    }

}
