/*
 * Builds the state of one outbound ebMS3 message from one of three sources: an earlier outbound
 * context for a message the system generates itself, an inbound context plus reply data, or a
 * transport whose payload is a Map of named fields. It holds the party identities,
 * business-process names, conversation and message IDs, reliability flags, MPC and user/password
 * tokens. For sequenced outgoing requests it takes a sequence number from the conversation-queue
 * store and advances the stored counter. createTransactionContext copies closure, conversation and
 * ID-generation flags into the transaction context. retrieveTransactionContext loads a hibernated
 * transaction, then updates sequencing, partners and host/trading-partner IDs from it.
 */
package com.tibco.ax.ebms3.runtime.outbound;

import com.tibco.ax.ebms3.hibernate.EBMS3Hibernation;
import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.ebxml.messageorder.ConverQueDBAccess;
import com.tibco.ax.ebxml.messageorder.ConverQueTransEntry;
import com.tibco.ax.ebxml.messageorder.IConverQueAccess;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class EBMS3OBMsgContext extends OBMessageContext implements EBMS3Constants {

    private static final long serialVersionUID = -3455539580403290654L;

    /**
     * Public and false by default; changed only through the setters or by direct field access, and
     * never set by any constructor here.
     */
    public boolean signed;

    public boolean encrypted;
    public boolean compressed;

    private String closure;
    private String hostDomain;
    private String hostID;
    private String tpName;
    private String tpDomain;
    private String tpID;

    private String organization;
    private String businessProcess;
    private String businessProcessVersion;
    private String transactionName;

    private String conversationID;
    private String messageID;
    private String refToMessageID;

    private boolean dupElimination;
    private boolean ackRequested;
    private boolean ackSignatureRequested;
    private boolean sequenced;
    private boolean isOutgoingRequest;
    /**
     * Stays -1 unless the transport constructor takes its sequencing branch or
     * handleSequencedResponse finds a conversation-queue entry.
     */
    private int sequenceNo = -1;

    private String request;
    private String requestFile;
    private String response;
    private String responseFile;
    /**
     * True when the message ID was created here and not taken from the transport map;
     * createTransactionContext passes it on. The inbound-reply constructor leaves it false.
     */
    private boolean genMessageId;

    private boolean retry;
    /**
     * True only when the transport constructor had to create a conversation ID for an outgoing
     * request; it also blocks sequencing in that constructor.
     */
    private boolean genConversationID;
    
    private EBMS3SyncReplyContext syncReply;
    /**
     * Numeric code chosen from the subject in the inbound-reply constructor; the copy constructor
     * keeps 3 unless the source holds 6.
     */
    private int msgType = 3; // default msg type
    
    private String statusCode;
    private String statusMsg;
    
    private Integer timeToLive;
    private String trackingID; // tracking id
    
    private boolean duplicated;//control the duplicate message
    
    private boolean toBePulled; // to control the pull message 
    private String mpc;
    private UserPwdProps authorizationToken;
    private UserPwdProps authenticationToken;
    /**
     * The copy constructor assigns the source's map reference, so both contexts then share one map
     * object.
     */
    private HashMap msgProps;
    private HashMap payloadInfo;
    /**
     * Used by retrieveTransactionContext as the transaction to load when the caller passes a null
     * ID.
     */
    private String transactionID; // Transaction id for the persisted context
    private String selectiveID; // id of the referenced message
    
    /**
     * New message context for the new outbound message generated internally by
     * the system.
     * 
     * @param orgObMsgContext
     * @param messageData
     */
    public EBMS3OBMsgContext(EBMS3OBMsgContext orgObMsgContext,
                             MessageData messageData) {
        // Reuses the source's transport and its current transaction context, so a later
        // createTransactionContext finds a context and does not create one.
        super(orgObMsgContext.getTransport());
        mTransactionContext = orgObMsgContext.getCurrentTransactionContext();
        // The new message data replaces the business payload, while the party, process and
        // conversation fields below are copied from the source.
        getBusinessMsg().setMessage(messageData);
        isOutgoingRequest = orgObMsgContext.isOutgoingRequest();
        // A new message ID is always created, while the conversation ID is reused below; this is
        // why genMessageId is true and genConversationID is false.
        messageID = BCMimeMessage.getRFC2822MsgID();
        genMessageId = true;
        mFromPartnerName = orgObMsgContext.mFromPartnerName;
        mToPartnerName = orgObMsgContext.mToPartnerName;
        // Only 6 is carried over; for any other source type msgType keeps its initial value 3.
        if (orgObMsgContext.getMsgType() == 6) {
            msgType = 6;
        }
        closure = orgObMsgContext.getClosure();
        hostDomain = orgObMsgContext.getHostDomain();
        hostID = orgObMsgContext.getHostID();
        tpName = orgObMsgContext.getTpName();
        tpDomain = orgObMsgContext.getTpDomain();
        organization = orgObMsgContext.getOrganization();
        businessProcess = orgObMsgContext.getBusinessProcess();
        businessProcessVersion = orgObMsgContext.getBusinessProcessVersion();
        transactionName = orgObMsgContext.getTransactionName();
        conversationID = orgObMsgContext.getConversationID();
        genConversationID = false;
        dupElimination = orgObMsgContext.isDupElimination();
        ackRequested = orgObMsgContext.isAckRequested();
        ackSignatureRequested = orgObMsgContext.isAckRequireSigned();
        sequenced = orgObMsgContext.isSequenced();
        // The new message starts with no request or response text or file, status "200"/"OK" and
        // retry off, whatever the source held.
        request = null;
        requestFile = null;
        response = null;
        responseFile = null;
        this.setHibernationTimeout(orgObMsgContext.getHibernationTimeout());
        statusCode = "200";
        statusMsg = "OK";
        duplicated = orgObMsgContext.isDuplicated();
        mOperationType = orgObMsgContext.getOperationType();
        retry = false;
        timeToLive = orgObMsgContext.getTimeToLive();
        trackingID = orgObMsgContext.getTrackingID();
        toBePulled = orgObMsgContext.isToBePulled();
        mpc = orgObMsgContext.getMpc();
        authorizationToken = orgObMsgContext.getAuthorizationToken();
        authenticationToken = orgObMsgContext.getAuthenticationToken();
        msgProps = orgObMsgContext.getMsgProps();
    }

    /**
     * Reply context built from an inbound message; the cast needs the inbound transaction context
     * to be an EBMS3TransactionContext, or a ClassCastException is thrown.
     */
    public EBMS3OBMsgContext(MessageData messageData, IBMessageContext ibMsgContext) {
        super(ibMsgContext, messageData);
        EBMS3TransactionContext txContext = (EBMS3TransactionContext) ibMsgContext.getCurrentTransactionContext();
        // The outbound message ID is the hibernation ID of the inbound transaction.
        messageID = txContext.getHibernationID();
        retry = false;

        // For example, subject "Receipt" gives 2; a null or unknown subject fails every equals
        // test and gives 0.
        String subject = messageData.getSubject();

        // map the message subject to its message type
        if ("MshAck".equals(subject))
            msgType = 1;
        else if ("Receipt".equals(subject))
            msgType = 2;
        else if ("Error".equals(subject))
            msgType = 4;
        else if ("Response".equals(subject))
            msgType = 3;
        else if ("Exception".equals(subject))
            msgType = 6;
        else
            msgType = 0;

        // The message type is set from the inbound transport's type.
        setMessageType(ibMsgContext.getTransport().getType());
    }

    /**
     * Builds the context from a transport whose payload must be a Map; a missing key gives null
     * for strings and false for flags.
     */
    public EBMS3OBMsgContext(BoTransport transport) {
        super(transport);
        isOutgoingRequest = transport.isRequest();
        Map msg = (Map) transport.getMessage().getMessage();
        messageID = (String) msg.get("messageID");
        // A caller-supplied "messageID" is kept and genMessageId is false; otherwise a new RFC
        // 2822 style ID is created and genMessageId is true. Both fields hold the same value.
        if (messageID != null) {
            mMessageID = messageID;
            genMessageId = false;
        } else {
            messageID = BCMimeMessage.getRFC2822MsgID();
            mMessageID = messageID;
            genMessageId = true;
        }

        Object refmsgid = msg.get("RefToMessageID");
        if (refmsgid != null) {
            refToMessageID = (String) refmsgid;
        }
        // toString lets a non-String value be stored, so an Integer 200 becomes "200"; with no key
        // statusCode stays null.
        Object obj = msg.get("statusCode");
        if (obj != null){
            statusCode = obj.toString();
        }
        statusMsg = (String) msg.get("statusMsg");
        closure = (String) msg.get("closure");
        hostDomain = (String) msg.get("hostDomain");
        hostID = (String) msg.get("hostID");
        tpName = (String) msg.get("tpName");
        tpDomain = (String) msg.get("tpDomain");
        organization = (String) msg.get("organization");
        businessProcess = (String) msg.get("businessProcess");
        businessProcessVersion = (String) msg.get("businessProcessVersion");
        transactionName = (String) msg.get("transactionName");
        conversationID = (String) msg.get("conversationID");

        // Only an outgoing request with no conversation ID gets a new UUID, which is also set as
        // the document ID. A response with no ID keeps null.
        if (conversationID == null && isOutgoingRequest) {
            conversationID = UUIDHexGenerator.newUUID();
            genConversationID = true;
            setDocumentID(conversationID);
        } else {
            genConversationID = false;
        }

        // mOperationID comes from the superclass; when set, the operation type is read from the
        // configured operation, and is left unchanged if no operation matches.
        if (mOperationID != null){
            IOperationInfo opInfo = getConfigReader().getOperationById(getOperationID());
            if (opInfo != null)
                mOperationType = opInfo.getOperationType();
        }
        // An absent MPC or the ebMS3 default MPC URI both become the empty string, so only a
        // non-default MPC is stored.
        if (msg.get("mpc") != null && 
        		!StringUtil.equals((String) msg.get("mpc"), "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC")) {
            mpc = (String) msg.get("mpc");
        } else {
            mpc = StringUtils.EMPTY;
        }
        // A token is built only when a "userName" is present; the password is decoded from bytes
        // with the platform default charset and is empty when missing.
        HashMap authorMap = (HashMap) msg.get("authorizationToken");
        String authorUserName = (authorMap != null)?(String) authorMap.get("userName"):null;
        String authorPwd = StringUtils.EMPTY;
        byte[] authorBytepwd = authorMap!=null?(byte[]) authorMap.get("password"):null;
        if (authorBytepwd != null)
        	authorPwd = new String(authorBytepwd);
        if (authorUserName != null)
        	authorizationToken = new UserPwdProps(authorUserName, authorPwd);
        
        HashMap authenMap = (HashMap) msg.get("authenticationToken");
        String authenUserName = (authenMap != null)?(String) authenMap.get("userName"):null;
        String authenPwd = StringUtils.EMPTY;
        byte[] authenBytepwd = authenMap!=null?(byte[]) authenMap.get("password"):null;
        if (authenBytepwd != null)
        	authenPwd = new String(authenBytepwd);
        if (authenUserName != null && authenPwd != null)
        	authenticationToken = new UserPwdProps(authenUserName, authenPwd);
        // BooleanUtils.toBoolean turns a null Boolean into false, so an absent flag means off.
        dupElimination = BooleanUtils.toBoolean((Boolean) msg.get("dupElimination"));
        ackRequested = BooleanUtils.toBoolean((Boolean) msg.get("ackRequested"));
        ackSignatureRequested = BooleanUtils.toBoolean((Boolean) msg
                .get("ackSignatureRequested"));
        sequenced = BooleanUtils.toBoolean((Boolean) msg.get("sequenced"));
        request = (String) msg.get("request");
        requestFile = (String) msg.get("requestFile");
        // The cast needs an Integer under "timeToLive"; a missing key leaves timeToLive null.
        timeToLive = (Integer) msg.get("timeToLive");
        trackingID = (String)msg.get("trackingID");
        toBePulled = BooleanUtils.toBoolean((Boolean) msg.get("toBePulled"));
        // The stored hibernation ID lets retrieveTransactionContext find the persisted transaction
        // without an explicit ID.
        if (msg.get("HibernationID") != null){
            transactionID = (String) msg.get("HibernationID");
        }
        if (msg.get("RefToMessageID") != null){
           selectiveID = (String) msg.get("RefToMessageID");
        }
        
        // Only outgoing sequenced requests in an existing conversation that are not Ping or
        // StatusRequest use the queue. With no entry, sequenceNo is 0 and the stored next number
        // is 1; with next number 5, sequenceNo is 5 and 6 is stored.
        if (transport.isRequest() && !genConversationID && sequenced && !this.isPingOrStatusReq()) {
            try {
            	IConverQueAccess  converQueAccess = ConverQueDBAccess.getInstance();
            	ConverQueTransEntry converEntry = null;
            	converEntry = converQueAccess.retrieveConverQueInfo(conversationID);
            	Long expiration = this.getQueueConverExpiration();
            	if (converEntry == null){
                    sequenceNo = 0;
                    converQueAccess.storeConverQueInfo(conversationID, 1, -1, "Waiting", expiration);
            	}else{
            		sequenceNo = converEntry.getNextToTPSeqNO();
            		converQueAccess.updateConverQue(conversationID, converEntry.getNextToTPSeqNO()+1, -1, null, expiration);

            	}
            } catch(B2BException e) {
            	// The exception is only printed; if retrieval failed, sequenceNo stays -1 and
            	// construction continues.
            	e.printStackTrace();
            }

        }

        response = (String) msg.get("response");
        responseFile = (String) msg.get("responseFile");
        // 15 * 60 * 1000 = 900,000 ms, a fifteen-minute hibernation timeout for every context
        // built from a transport.
        this.setHibernationTimeout(new Long(15 * 60 * 1000));
        retry = false;
        msgProps = (HashMap) msg.get("MessageProperties");
    }

    /**
     * When all four process fields are present they are joined with slashes, e.g.
     * "Org/Proc/1.0/Tx"; if any one is null the "operationID" entry is returned, which may be
     * null.
     */
    protected String inferOperationID() {
        Map msg = (HashMap) mTransport.getMessage().getMessage();

        String opID = null;
        String organization = (String) msg.get("organization");
        String busiProc = (String) msg.get("businessProcess");
        String busiProcVer = (String) msg.get("businessProcessVersion");
        String txName = (String) msg.get("transactionName");

        if (organization != null && busiProc != null && busiProcVer != null &&
            txName != null) {
            opID = organization + "/" + busiProc + "/" + busiProcVer + "/" +
                   txName;
        }

        if (opID == null) {
            opID = (String) msg.get("operationID");
        }

        return opID;
    }

    public boolean isGenMessageId() {
        return genMessageId;
    }

    public String getTpName() {
        return tpName;
    }

    public void setHostDomain(String hostDomain) {
        this.hostDomain = hostDomain;
    }

    @Override
    public String getHostDomain() {
        return hostDomain;
    }

    public void setHostId(String hostId) {
        this.hostID = hostId;
    }

    @Override
    public String getHostID() {
        return hostID;
    }

    @Override
    public void createTransactionContext(BCTrace trace) {
        if (getCurrentTransactionContext() == null) {
            super.createTransactionContext(trace);
        }

        EBMS3TransactionContext txn = (EBMS3TransactionContext) getCurrentTransactionContext();
        // These four values are copied each time this runs, so a context created by another
        // constructor still gets this message's closure, conversation ID and generation flags.
        txn.setClosure(this.closure);
        txn.setConversationID(this.conversationID);
        txn.setGenConversationID(this.genConversationID);
        txn.setGenMessageID(this.genMessageId);
    }

    public boolean isAckRequested() {
        return ackRequested;
    }

    public boolean isAckRequireSigned() {
        return ackSignatureRequested;
    }

    public String getBusinessProcess() {
        return businessProcess;
    }

    public String getBusinessProcessVersion() {
        return businessProcessVersion;
    }

    public String getClosure() {
        return closure;
    }

    public String getConversationID() {
        return conversationID;
    }

    public String getStatusCode(){
        return statusCode;
    }
    
    public String getStatusMsg(){
        return statusMsg;
    }
    
    public boolean isDupElimination() {
        return dupElimination;
    }

    public boolean isOutgoingRequest() {
        return isOutgoingRequest;
    }

    public String getOrganization() {
        return organization;
    }

    public boolean isSequenced() {
        return sequenced;
    }

    public String getTpDomain() {
        return tpDomain;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public int getSequenceNo() {
        return sequenceNo;
    }

    public String getRequest() {
        return request;
    }

    public String getRequestFile() {
        return requestFile;
    }

    public String getResponse() {
        return response;
    }

    public String getResponseFile() {
        return responseFile;
    }
    
    public Integer getTimeToLive() {
        return timeToLive;
    }
    
    public String getTrackingID() {
        return trackingID;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    @Override
    public String getMessageID() {
        return messageID;
    }

    public String getRefToMessageID() {
        return refToMessageID;
    }

    public boolean isGenConversationID() {
        return genConversationID;
    }
    
    public EBMS3SyncReplyContext getSyncReply() {
        return syncReply;
    }
    
    public void setSyncReply(EBMS3SyncReplyContext syncReply) {
        this.syncReply = syncReply;
    }
    
    public void setToBePulled(boolean toBePulled) {
		this.toBePulled = toBePulled;
	}

	public boolean isToBePulled() {
		return toBePulled;
	}
    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean siged) {
        this.signed = siged;
    }
    
    public boolean isEncrypted() {
        return encrypted;
    }
    
    public boolean isCompressed() {
    	return this.compressed;
    }
    
    public void setCompressed(boolean compressed) {
    	this.compressed = compressed;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
    
    public void setDuplicated(boolean duplicated) {
        this.duplicated = duplicated;
    }

    public boolean isDuplicated() {
        return duplicated;
    }
    
    @Override
    public void syncupWithTransactionContext(TransactionContext trContext) {
        super.syncupWithTransactionContext(trContext);
        IParticipant tmpPartipant = this.getFromParticipant();        
        EBMS3TransactionContext tc = (EBMS3TransactionContext) trContext;
        // From and to partners are swapped unless the operation is a host-initiated
        // "pushAndPullTransaction"; in that case the direction stays as is.
        if (!"pushAndPullTransaction".equals(tc.getOperationInfo().getOperationType()) || !tc.isHostInitiated()){
        	this.setFromPartner(getToParticipant());
        	this.setToPartner(tmpPartipant);
        }
		// Host and trading-partner domain and ID always come from the transaction context.
		this.setHostDomain(tc.getHostDomain());
		this.setHostId(tc.getHostId());
		this.setTpDomain(tc.getTpDomain());
		this.setTpID(tc.getTpId());
    }
    
    /**
     * The ID falls back to transactionID; with neither, a new context is created and none of the
     * syncing after the branch runs.
     */
    public void retrieveTransactionContext(String trID, boolean lockOnResurrect, BCTrace trace) throws GtwyException {
        EBMS3TransactionContext context = null;

        if (trID == null) {
    		trID = this.transactionID;
    	}
        
        if (trID == null) {
            createTransactionContext(trace);          
            context = (EBMS3TransactionContext) getCurrentTransactionContext();
        } else {
            try {
                context = (EBMS3TransactionContext) EBMS3Hibernation.
                                  fetchHiberTransaction(trID,
                                                        trace, false);
                // A fetched hibernation is deleted unless the operation is a two-way push and
                // pull, so only that kind can be fetched again.
                if (!context.getOperationInfo().isTwoWayPushAndPull()){
                	EBMS3Hibernation.deleteHibernation(trID, trace);
                }
            } catch (B2BException e) {
                // Any fetch or delete failure is rethrown as an EBMS3RuntimeException carrying the
                // EBMS3-173699 code and a description built from the cause's message.
                String errorCode = EBMS3Util.getErrorCode("EBMS3-173699");
                String[] params = new String[]{e.getMessage()};
                String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173699", params);
                throw new EBMS3RuntimeException(errorCode, errorMsg, e);
            }           	
        }
        
        // Sequencing is handled before syncing, and the operation type is then set from the loaded
        // transaction's operation.
        if (trID != null){
	        EBMS3TransactionContext trContext = context;
	        if (trContext.isSequenced())
	        	this.handleSequencedResponse(trContext);
	
	        this.syncupWithTransactionContext(context);
            this.setOperationType(trContext.getOperationInfo().getOperationType());
        }
    }
    /**
     * The host profile is looked up by domain and ID when both are non-blank, otherwise the
     * default host is used. "expireQueue" is read from its ebMS3 protocol properties.
     */
    private int getHostQueuedConverExpiration(){
    	int expiration = 1000;
    	try{
			IParticipant p;
			if (StringUtils.isNotBlank(hostDomain) && StringUtils.isNotBlank(hostID))
				p = RuntimeBootstrap.sGetInstance().getConfigHandle().getPProfileStore().getProfileByDomainId(hostDomain, hostID);
			else
				p = RuntimeBootstrap.sGetInstance().getConfigHandle().getPProfileStore().getDefaultHost();
		    Map values = p.getEnabledProtocolByName("ebMS3").getProperties();
		    IPropertyValue expirationI = (IPropertyValue)values.get("expireQueue");
		    expiration = (Integer)(expirationI.getValue());

    	} catch (Exception e){
    		// keep the default expiration
    	}
    	return expiration;
    }
    /**
     * A setting of zero or less days gives a null expiration. Otherwise the offset is computed in
     * long and added to the current time. The default 1000 gives 1000 * 24*60*60*1000 =
     * 86,400,000,000 ms.
     */
    private Long getQueueConverExpiration(){
    	int expirationDays = getHostQueuedConverExpiration();
    	Long expiration;

    	if (expirationDays <= 0)
    		expiration = null;
    	else{
    		Date date = new Date();	
        	expiration = date.getTime() + expirationDays * 24L*60*60*1000;
    	}
    	
    	return expiration;
    }
    /**
     * On a resurrected sequenced transaction, the next queue number is taken and the stored
     * counter is advanced by one. With no queue entry, sequenceNo becomes -1. A B2BException is
     * printed, and sequenceNo becomes -1.
     */
    private void handleSequencedResponse(EBMS3TransactionContext trContext) {
        try {
            String conversationID = trContext.getConversationID();
            IConverQueAccess  converQueAccess = ConverQueDBAccess.getInstance();
            ConverQueTransEntry converEntry = null;
            converEntry = converQueAccess.retrieveConverQueInfo(conversationID);
            // Unlike the transport constructor, no entry is created here when none exists;
            // sequenceNo is -1 and the store is not changed.
            if (converEntry == null){
                sequenceNo = -1;
            }else {
                sequenceNo = converEntry.getNextToTPSeqNO();
                Long expiration = this.getQueueConverExpiration();
                converQueAccess.updateConverQue(conversationID, converEntry.getNextToTPSeqNO()+1, -1, null, expiration);
            }
        } catch (B2BException e) {
            sequenceNo = -1;
            e.printStackTrace();
        }
    }

    public int getMsgType() {
        return msgType;
    }

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setConversationID(String conversationID) {
		this.conversationID = conversationID;
	}

	public String getTpID() {
		return tpID;
	}

	public void setTpID(String tpID) {
		this.tpID = tpID;
	}

	public void setTpName(String tpName) {
		this.tpName = tpName;
	}

	public void setTpDomain(String tpDomain) {
		this.tpDomain = tpDomain;
	}
	/**
	 * Returns the "HibernationID" value taken from the transport map, or null.
	 */
	public String getTrxtionID() {
		return transactionID;
	}	
	/**
	 * Filled from the same "RefToMessageID" map entry as refToMessageID, so both hold the same
	 * value.
	 */
	public String getSelectiveID() {
		return selectiveID;
		}	
    public String getMpc(){
    	return mpc;
    }
    
	public void setMpc(String mpc) {
		this.mpc = mpc;
	}

	public UserPwdProps getAuthorizationToken() {
		return authorizationToken;
	}

	public void setAuthorizationToken(UserPwdProps authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	public UserPwdProps getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(UserPwdProps authenticationToken) {
		this.authenticationToken = authenticationToken;
	}
	
	/**
	 * Returns true for Ping or StatusRequest actions on the ebXML messaging service URN. It also
	 * returns true when the operation, its service property or its request action name cannot be
	 * found, which keeps such requests out of the conversation queue.
	 */
	private boolean isPingOrStatusReq(){
		IOperationInfo opInfo = this.getConfigReader().getOperationById(this.getOperationID());
		String actionName = null;
		String service = null;
		if (opInfo != null){
			Map props = opInfo.getProperties();
			IPropertyValue propValue = (IPropertyValue)props.get("Service Information.service");
			
			if (propValue != null&& propValue.getValue() != null)
				service = propValue.getValue().toString();
			actionName = opInfo.getRequestAction().getName();
		}
		
		if (actionName != null && service != null){
			if (actionName.equals("Ping") && service.equals("urn:oasis:names:tc:ebxml-msg:service"))
				return true;
			if (actionName.equals("StatusRequest") && service.equals("urn:oasis:names:tc:ebxml-msg:service"))
				return true;
		}else{
			return true;// default , by default ping and status request should not be added to conversation queue
		}
	
		return false;
	}

	/**
	 * No constructor sets this map, so it stays null until setPayloadInfo is called.
	 */
	public HashMap getPayloadInfo() {
		return payloadInfo;
	}

	public void setPayloadInfo(HashMap payloadInfo) {
		this.payloadInfo = payloadInfo;
	}

	public HashMap getMsgProps() {
		return msgProps;
	}

	public void setMsgProps(HashMap msgProps) {
		this.msgProps = msgProps;
	}
}
