/*
 * Holds the per-transaction state of an ebMS3 exchange: partner names and IDs, acknowledgment and
 * receipt flags, retry and hibernation parameters, pull settings, duplicate-detection entries and
 * the message IDs whose status records belong to it. The mProcessRequest flag picks whether the
 * request or the response action of mOperationInfo drives ack and reply-mode decisions.
 * Hibernation IDs are generated on first read, the closure defaults to that ID, and replacing the
 * ID keeps the previous one. removeHibernation uses those IDs, the tracked message IDs and the
 * static hibernation helpers to delete everything stored for the transaction.
 */
package com.tibco.ax.ebms3.runtime;

import com.tibco.ax.ebms3.hibernate.EBMS3Hibernation;
import com.tibco.ax.ebms3.opinfo.EBMS3Action;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebxml.ebxmltags.ReferenceType;
import com.tibco.ax.ebxml.status.IStatusAccess;
import com.tibco.ax.ebxml.status.StatusDBAccess;
import com.tibco.ax.fw.db.DupDetectionTransactionEntry;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the context with which ebMS3 transaction is handled.
 */
public class EBMS3TransactionContext extends TransactionContext implements
		EBMS3Constants {

	private static final long serialVersionUID = -7052948100410411957L;

	/**
	 * Return if the request is canceled 
	 * @return
	 */
	public boolean isCanceled() {
		return isCanceled;
	}

	/**
	 * Set if the request is canceled
	 * @param isCanceled
	 */
	public void setCanceled(boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

	/**
	 * Bit mask that setStatusHint builds up with OR; setNStatusHint replaces it as a whole.
	 */
	private int mNStatusHint = 0;

	private int mCurrentStatus = 0;

	/**
	 * A boxed Long, so it stays null until a timeout is set.
	 */
	private Long mHibernationTimeout;

	/**
	 * Filled lazily from getHibernationID when read while null.
	 */
	private String mClosure;

	private String mConversationID;

	/**
	 * Null until first read or set; getHibernationID then creates one from
	 * BCMimeMessage.getRFC2822MsgID.
	 */
	private String mHibernationID;

	private EBMS3OperationInfo mOperationInfo;

	/**
	 * Kept apart from mOperationInfo; getCurrentAction and the reply-mode methods never read it.
	 */
	private EBMS3OperationInfo pulledOperationInfo;

	private String mRequestMessageID;

	private String mResponseMessageID;

	/**
	 * Set back to null by removeHibernation once its stored record is deleted.
	 */
	private String mIbMsgHiberID = null;

	private String mMessageHibernationID;
	
	/**
	 * mMaxRetryCount, mCurrentCount, mStopStatusHint and mTimeToWait are set together by
	 * hibernateParam, which also resets mCurrentCount to 0.
	 */
	protected int mMaxRetryCount;

	protected int mCurrentCount;

	protected int mStopStatusHint;

	protected int mTimeToWait;

	protected int mTimeToLive;

	/**
	 * Zero means no timestamp has been taken yet; hibernateParam tests for 0 before setting it.
	 */
	protected long mTimeStamp = 0;

	/**
	 * Duplicate-detection entries with distinct fingerprints; mCurrentDupEntry indexes into this
	 * list.
	 */
	protected ArrayList<DupDetectionTransactionEntry> mDupEntries;

	private boolean mHostInitiated;

	private boolean mGenMessageID;

	private boolean mGenConversationID;

	/**
	 * IDs whose status records removeMessageIDs deletes.
	 */
	protected ArrayList<String> mMessageIDs;

	/**
	 * Both sequence numbers start at -1 until a setter assigns them.
	 */
	protected int mInitiatorSequenceNo = -1;

	protected int mResponderSequenceNo = -1;

	private boolean mAckSigned = false;

	private boolean mDupElimination = false;

	private boolean mRequestAckRequested = false;

	private boolean mResponseAckRequested = false;

	private boolean mRequestNrMshReceipt = false;

	protected long mOriginalMessageDateTime;

	/**
	 * Starts true, so the request action is current until setProcessRequest(false) is called.
	 */
	private boolean mProcessRequest = true;

	/**
	 * Holds the ID that setHibernationID replaced; removeHibernation deletes its record if it
	 * differs from the current one.
	 */
	private String mOldHibernationID;

	private String mTransactionName;

	private boolean mSequenced = false;

	/**
	 * mHostName and mTpName are filled by prepareToHybernate from the context's direction.
	 */
	protected String mHostName;

	protected String mTpName;

	// references
	protected List<ReferenceType> references;

    protected String mHostDomain;
    protected String mHostId;
    protected String mTpDomain;
    protected String mTpId;
    
	protected boolean mIsResend = false;
	protected String agreementRefValue;
	protected String agreementRefType;
	protected String mTrackingID;

	protected boolean mNeedSyncExceptionMshAck;
	protected boolean mNeedASyncExceptionMshAck;

	public void setPullMaxWaitTime(int pullRespMaxWait) {
		this.pullRespMaxWait = pullRespMaxWait;
	}

	public int getPullMaxWaitTime() {
		return pullRespMaxWait;
	}

	public int getPullingTimes() {
		return pullingTimes;
	}

	/**
	 * Is the exceptionMsg need a synchronous MSH acknowledgment
	 * @return
	 */
	public boolean isNeedSyncExceptionMshAck() {
		return mNeedSyncExceptionMshAck;
	}

	/**
	 * Set the exceptionMsg need a synchronous MSH acknowledgment
	 * @param needSyncExceptionMshAck
	 */
	public void setNeedSyncExceptionMshAck(boolean needSyncExceptionMshAck) {
		this.mNeedSyncExceptionMshAck = needSyncExceptionMshAck;
	}

	/**
	 * Is the exceptionMsg need a asynchronous MSH acknowledgment
	 * @return
	 */
	public boolean isNeedASyncExceptionMshAck() {
		return mNeedASyncExceptionMshAck;
	}

	/**
	 * Set the exceptionMsg need a asynchronous MSH acknowledgment
	 * @param needASyncExceptionMshAck
	 */
	public void setNeedASyncExceptionMshAck(boolean needASyncExceptionMshAck) {
		this.mNeedASyncExceptionMshAck = needASyncExceptionMshAck;
	}


	/**
	 * Get name of the host domain
	 */
	public String getHostDomain() {
		return mHostDomain;
	}

	/**
	 * SetName of the host domain
	 */
	public void setHostDomain(String hostDomain) {
		this.mHostDomain = hostDomain;
	}

	/**
	 * Get name of the host ID
	 */
	public String getHostId() {
		return mHostId;
	}

	/**
	 * Set name of the host ID
	 */
	public void setHostId(String hostId) {
		this.mHostId = hostId;
	}

	/**
	 * Get name of the tp domain
	 */
	public String getTpDomain() {
		return mTpDomain;
	}

	/**
	 * Set name of the tp domain
	 */
	public void setTpDomain(String tpDomain) {
		this.mTpDomain = tpDomain;
	}

	/**
	 * Get name of the tp ID
	 */
	public String getTpId() {
		return mTpId;
	}

	/**
	 * Set name of the tp ID
	 */
	public void setTpId(String tpId) {
		this.mTpId = tpId;
	}
	
	/** 
	 * get references
	 */
	public List<ReferenceType> getReferences() {
		return references;
	}

	/** 
	 * set references
	 */
	public void setReferences(List<ReferenceType> references) {
		this.references = references;
	}

	/** synchronize reply hint */
	private int mSyncReplyHint;

	public int getInitiatorSequenceNo() {
		return mInitiatorSequenceNo;
	}

	public void setInitiatorSequenceNo(int initiatorSequenceNo) {
		mInitiatorSequenceNo = initiatorSequenceNo;
	}

	public int getResponderSequenceNo() {
		return mResponderSequenceNo;
	}

	public void setResponderSequenceNo(int responderSequenceNo) {
		mResponderSequenceNo = responderSequenceNo;
	}

	/**
	 * Only the two lists are created here, so the add, remove and clear methods always see
	 * non-null lists.
	 */
	public EBMS3TransactionContext(String protocolName) {

		mDupEntries = new ArrayList<DupDetectionTransactionEntry>();
		mMessageIDs = new ArrayList<String>();
	}

	/**
	 * Entries match on fingerprint, ignoring case: "AB12" and "ab12" count as the same entry.
	 */
	private boolean isEqualEntry(DupDetectionTransactionEntry entry1,
			DupDetectionTransactionEntry entry2) {
	
		if (entry1.getFingerPrint().equalsIgnoreCase(entry2.getFingerPrint()))
			return true;
		else
			return false;
	}

	/**
	 * Linear search returning the index of the first matching entry, or -1 when none matches or
	 * the list is empty.
	 */
	private int containEntry(DupDetectionTransactionEntry dupTransactionEntry) {
		for (int i = 0; i < mDupEntries.size(); i++) {
			if (isEqualEntry(mDupEntries.get(i), dupTransactionEntry))
				return i;
		}
		return -1;
	}

	/**
	 * Appends only entries with a new fingerprint; when isSameMessageID is true the added or
	 * matched entry becomes the current one. Example: with two entries, a new fingerprint plus
	 * true sets mCurrentDupEntry to 2 and then adds it; a match at index 0 plus true sets it to 0
	 * and adds nothing.
	 */
	public void addDupTransactionEntry(
			DupDetectionTransactionEntry dupTransactionEntry,
			boolean isSameMessageID) {
		int nPosition = containEntry(dupTransactionEntry);
		if (nPosition < 0) {
			if (isSameMessageID) {
				// Read before the add so the size equals the index the new entry will get.
				mCurrentDupEntry = mDupEntries.size();
			}
			mDupEntries.add(dupTransactionEntry);
		} else {

			if (isSameMessageID) {
				mCurrentDupEntry = nPosition;
			}
		}

	}

	/**
	 * Defaults to 0, so the first entry counts as current until addDupTransactionEntry moves it.
	 */
	protected int mCurrentDupEntry;
	protected boolean mNrEnabled;

	/** correlation ID, messageID of the message to be correlated with */
	private String mCorrelationID;
	
	/**
	 * Picks the request or response ack flag from the current processing phase.
	 */
	public boolean isAckRequested() {
		if (mProcessRequest)
			return isRequestAckRequested();
		else
			return isResponseAckRequested();
	}

	/**
	 * Both reply-mode methods return the current action's receipt reply pattern; they differ only
	 * in the default used when there is no current action, "response" here and "callback" below.
	 */
	public String getSyncReplyMode() {
		if (getCurrentAction() != null) {
			return getCurrentAction().getReceiptReplyPattern();
		}
		return "response";
	}

	public String getErrorReplyMode() {
		if (getCurrentAction() != null) {
			return getCurrentAction().getReceiptReplyPattern();
		}
		return "callback";
	}

    public EBMS3Action getRequestAction() {
		if (mOperationInfo != null) {
			return mOperationInfo.getRequestAction();
		}
		return null;
	}

    public EBMS3Action getResponseAction() {
		if (mOperationInfo != null) {
			return mOperationInfo.getResponseAction();
		}
		return null;
	}

	/**
	 * Deletes each entry from the duplicate-detection store in order; the list is cleared only
	 * when every delete succeeds. A B2BException stops the loop, is traced, and leaves the whole
	 * list in place.
	 */
	public void removeDuptransactionEntry(BCTrace trace) {
		EBMS3DupDetectAccessImpl dupImpl = EBMS3DupDetectAccessImpl
				.getInstance();
		try {
			for (int i = 0; i < mDupEntries.size(); i++) {

				dupImpl.removeDupDetectEntry(getAuditContext(), mDupEntries
						.get(i), trace);

			}
			mDupEntries.clear();
		} catch (B2BException e) {
			trace.error(e);
		}
	}

	/**
	 * Returns null when the list is empty or the index is past its end, for example after
	 * removeDuptransactionEntry cleared the list while mCurrentDupEntry was still 1.
	 */
	public DupDetectionTransactionEntry getLastDuptransactionEntry() {
		if (mDupEntries.size() > 0 && mCurrentDupEntry < mDupEntries.size())
			return mDupEntries.get(mCurrentDupEntry);
		else
			return null;
	}

	public void addMessageID(String messageID) {
		mMessageIDs.add(messageID);
	}

	/**
	 * Same pattern as removeDuptransactionEntry: one status record removed per ID, and the list
	 * cleared only if no B2BException occurs.
	 */
	public void removeMessageIDs(BCTrace trace) {
		IStatusAccess statusDBAccess = StatusDBAccess.getInstance();
		try {
			for (int i = 0; i < mMessageIDs.size(); i++) {
				statusDBAccess.removeStatusInfo(mMessageIDs.get(i));
			}
			mMessageIDs.clear();
		} catch (B2BException e) {
			trace.error(e);
		}
	}

	public boolean isRequestAckRequested() {
		return mRequestAckRequested;
	}

	public void setRequestAckRequested(boolean requestAckRequested) {
		mRequestAckRequested = requestAckRequested;
	}
	
	public boolean isRequestNrMshReceipt() {
		return mRequestNrMshReceipt;
	}

	public void setRequestNrMshReceipt(boolean requestAckRequested) {
		mRequestNrMshReceipt = requestAckRequested;
	}

	public boolean isResponseAckRequested() {
		return mResponseAckRequested;
	}

	public void setResponseAckRequested(boolean responseAckRequested) {
		mResponseAckRequested = responseAckRequested;
	}

	/**
	 * Needs operation info to be set, since getCurrentAction returns null without it.
	 */
	public boolean isBizReceiptRequested() {
		return getCurrentAction().isBizReceiptRequested();
	}

	public boolean isDupElimination() {
		return mDupElimination;
	}

	public void setDupElimination(boolean dupElimination) {
		mDupElimination = dupElimination;
	}

	public boolean isHostInitiated() {
		return mHostInitiated;
	}

	public void setHostInitiated(boolean request) {
		mHostInitiated = request;
	}


	/**
	 * The generated ID is stored, so later calls, and getClosure, see the same value.
	 */
	public String getHibernationID() {

		if (mHibernationID == null) {
			mHibernationID = BCMimeMessage.getRFC2822MsgID();
		}
		return mHibernationID;
	}

	public void setHibernationID(String hibernationID) {
		// Saving the previous ID lets removeHibernation delete the record stored under it.
		mOldHibernationID = mHibernationID;
		mHibernationID = hibernationID;
	}

	public Long getHibernationTimeout() {
		return mHibernationTimeout;
	}

	public void setHibernationTimeout(Long timeout) {
		mHibernationTimeout = timeout;
	}

	public String getConversationID() {
		return mConversationID;
	}

	public void setConversationID(String conversationID) {
		mConversationID = conversationID;
	}

	/**
	 * The first read with no closure set fixes it to the hibernation ID, generating that ID if
	 * needed.
	 */
	public String getClosure() {

		if (mClosure == null) {
			mClosure = getHibernationID();
		}
		return mClosure;
	}

	public void setClosure(String closure) {
		mClosure = closure;
	}

	public void setStatusHint(int statusHint) {
		// Bits accumulate; clearing one needs setNStatusHint. Example: setting 0x2 then 0x4 leaves
		// 0x6, and hasStatusHint(0x4) is then true.
		mNStatusHint |= statusHint;
	}

	public boolean hasStatusHint(int statusHint) {
		return (mNStatusHint & statusHint) != 0;
	}

	public boolean isAfterStatusHint(int statusHint) {
		// Compares only the low 16 bits as a number: with a mask of 0x10003 the low part is 3, so
		// isAfterStatusHint(2) is true and isAfterStatusHint(3) is false.
		return (mNStatusHint & 0xffff) > statusHint;
	}

	public EBMS3OperationInfo getOperationInfo() {
		return mOperationInfo;
	}

	public void setOperationInfo(EBMS3OperationInfo operationInfo) {
		mOperationInfo = operationInfo;
	}

	public EBMS3OperationInfo getPulledOperationInfo() {
		return pulledOperationInfo;
	}

	public void setPulledOperationInfo(EBMS3OperationInfo operationInfo) {
		pulledOperationInfo = operationInfo;
	}

	public String getRequestMessageID() {
		return mRequestMessageID;
	}

	public void setRequestMessageID(String requestMessageID) {
		mRequestMessageID = requestMessageID;
	}

	public String getResponseMessageID() {
		return mResponseMessageID;
	}

	public void setResponseMessageID(String responseMessageID) {
		mResponseMessageID = responseMessageID;
	}

	public String getIbMsgHiberID() {
		return mIbMsgHiberID;
	}

	public void setIbMsgHiberID(String ibMsgHiberID) {
		mIbMsgHiberID = ibMsgHiberID;
	}

	/**
	 * Fills the inherited partner fields and the host and trading-partner fields from the context.
	 * A reply context swaps from and to so the partners keep the original request's direction; an
	 * outbound context makes the sender the host, any other context makes the receiver the host.
	 */
	protected void prepareToHybernate(MessageContext context) {
		if (context instanceof IBMsgReplyContext) {
			mToPartner = context.getFromParticipantName();
			mFromPartner = context.getToParticipantName();
			mOperationName = context.getOperationID();
		} else {
			mFromPartner = context.getFromParticipantName();
			mToPartner = context.getToParticipantName();
			mOperationName = context.getOperationID();
		}

		if (context instanceof OBMessageContext) {
			mHostName = context.getFromParticipantName();
			mTpName = context.getToParticipantName();
		} else {
			// Every context that is not an OBMessageContext must be an EBMS3IBMsgContext, or this
			// cast throws ClassCastException.
			EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) context;
			mHostName = ibMsgContext.getToParticipantName();
			mTpName = ibMsgContext.getFromParticipantName();			
			mHostDomain = ibMsgContext.getToDomain();
			mHostId     = ibMsgContext.getToID();
			mTpDomain   = ibMsgContext.getFromDomain();			
			mTpId       = ibMsgContext.getFromID();
		}
	}

		
	public int getNStatusHint() {
		return mNStatusHint;
	}

	public void setNStatusHint(int statusHint) {
		mNStatusHint = statusHint;
	}
	
	public String getMessageHibernationID() {
		return mMessageHibernationID;
	}

	public void setMessageHibernationID(String messageHibernationID) {
		mMessageHibernationID = messageHibernationID;
	}

	public int getMaxRetryCount() {
		return mMaxRetryCount;
	}

	public void setMaxRetryCount(int maxRetryCount) {
		mMaxRetryCount = maxRetryCount;
	}

	public int getCurrentCount() {
		return mCurrentCount;
	}

	public void setCurrentCount(int currentCount) {
		mCurrentCount = currentCount;
	}

	public int getStopStatusHint() {
		return mStopStatusHint;
	}

	public void setStopStatusHint(int stopStatusHint) {
		mStopStatusHint = stopStatusHint;
	}

	public int getTimeToWait() {
		return mTimeToWait;
	}

	public void setTimeToWait(int timeToWait) {
		mTimeToWait = timeToWait;
	}

	public int getTimeToLive() {
		return mTimeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		mTimeToLive = timeToLive;
	}

	/**
	 * Increments without comparing against mMaxRetryCount.
	 */
	public void increaseRetryCount() {
		mCurrentCount++;
	}

	/**
	 * A null messageHibernationID keeps the current one. The retry count always restarts at 0, but
	 * the timestamp is taken only the first time or when reset is true, so repeated calls without
	 * reset keep the original start time.
	 */
	public void hibernateParam(String messageHibernationID, int maxRetryCount,
			int stopStatusHint, int timeToWait, boolean reset) {
		
		if (messageHibernationID != null)
			mMessageHibernationID = messageHibernationID;

		mCurrentCount = 0;
		mMaxRetryCount = maxRetryCount;
		mStopStatusHint = stopStatusHint;
		mTimeToWait = timeToWait;
		if (mTimeStamp == 0 || reset)
			mTimeStamp = System.currentTimeMillis();
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}

	public boolean isGenMessageID() {
		return mGenMessageID;
	}

	public void setGenMessageID(boolean genMessageID) {
		mGenMessageID = genMessageID;
	}

	public boolean isGenConversationID() {
		return mGenConversationID;
	}

	public void setGenConversationID(boolean genConversationID) {
		mGenConversationID = genConversationID;
	}

	public String getOldHibernationID() {
		return mOldHibernationID;
	}

	public String getTransactionName() {
		return mTransactionName;
	}

	public void setTransactionName(String transactionName) {
		mTransactionName = transactionName;
	}

	public boolean isPing(){
		return false;
	}
	
	public boolean isStatusRequest(){

		getOperationInfo();
		return false;
	}

	/**
	 * @return the current action
	 */
	public EBMS3Action getCurrentAction() {
		// With no operation info there is no current action, whatever the phase.
		if (mOperationInfo == null)
			return null;

		if (mProcessRequest)
			return mOperationInfo.getRequestAction();
		else
			return mOperationInfo.getResponseAction();
	}

	/**
	 * 
	 * @return whether it is processing request
	 */
	public boolean isProcessRequest() {
		
		return mProcessRequest;
	}

	/**
	 * set whether it is processing request
	 */
	public void setProcessRequest(boolean processRequest) {
		
		// Switching phase on a host-initiated transaction sets the time-to-live to 0; calling it
		// with the phase already in effect changes nothing.
		if (mProcessRequest != processRequest && isHostInitiated()){
			setTimeToLive(0);
		}
		
		mProcessRequest = processRequest;
	}

	/**
	 * set the current status of the transation
	 */
	public void setCurrentStatus(int currentStatus) {
		mCurrentStatus = currentStatus;
	}

	/**
	 * @return the current status of the transaction
	 */
	public int getCurrentStatus() {

		return mCurrentStatus;
	}

	public void setSequenced(boolean isSequenced) {

		mSequenced = isSequenced;
	}

	public boolean isSequenced() {
		return mSequenced;
	}

	public String getHostName() {
		return mHostName;
	}

	public String getTpName() {
		return mTpName;
	}

	private String payload;

	/**
	 * Whether an error occurred.
	 */
	private boolean mErrorOccur = false;

	/**
	 * Whether the transaction was recovered from a checkpoint.
	 */
	private boolean mCheckPointRecovered;
	
	/**
	 * Transaction ID of the pulled message.
	 */
	private String pulledMsgTransacID;

	private UserPwdProps authProps;

	private boolean pushAndPullInit = false;

	private String mpc;

	private int pushPullState;

	private int pullingInterval;

	private int maxPullingInterval;

	private int pullingTimes;

	private int pullRespMaxWait;

	/**
	 * A flag to indicate that a complete status is received.
	 */
	private boolean pullComplete;

	/**
	 * A flag to indicate an empty error in push and pull.
	 */
	private boolean emptyError4PushPull;
	
	/**
	 * Backing field for isCanceled and setCanceled at the top of the class.
	 */
	private boolean isCanceled;

	public void setPullComplete(boolean complete) {
		pullComplete = complete;
	}

	public boolean getPullComplete() {
		return pullComplete;
	}

	public void setEmptyError4PushPull(boolean empty) {
		emptyError4PushPull = empty;
	}

	public boolean getEmptyError4PushPull() {
		return emptyError4PushPull;
	}

	/**
	 * Remove the Hibernation from db
	 * 
	 * @param trace
	 * 
	 */
	public void removeHibernation(BCTrace trace) {

		String oldTranID = getOldHibernationID();

		try {
			// Skipped when the old ID equals the current one, because the last step deletes that
			// record.
			if (oldTranID != null && !oldTranID.equals(getHibernationID()))
				EBMS3Hibernation.deleteHibernation(oldTranID, trace);

		} catch (B2BException e1) {
			trace.error(e1);
		}

		if (getMessageHibernationID() != null) {
			try {
				EBMS3Hibernation.deleteHibernationAndCleanup(
						getMessageHibernationID(), trace);
				// The ID is nulled only after a successful delete, so a failed one keeps the ID
				// for a later call.
				setMessageHibernationID(null);
			} catch (B2BException e) {
				trace.error(e);
			}
		}

		if (getIbMsgHiberID() != null) {
			try {
				EBMS3Hibernation.deleteHibernationAndCleanup(getIbMsgHiberID(),
						trace);
				setIbMsgHiberID(null);
			} catch (B2BException e) {
				trace.error(e);
			}
		}

		removeMessageIDs(trace);

		try {
			// getHibernationID creates an ID if none exists, so this delete always gets a non-null
			// ID.
			EBMS3Hibernation.deleteHibernation(getHibernationID(), trace);
		} catch (B2BException e) {
			trace.error(e);
		}
	}

	public long getOriginalMessageDateTime() {
		return mOriginalMessageDateTime;
	}

	public void setOriginalMessageDateTime(long originalMessageDateTime) {
		mOriginalMessageDateTime = originalMessageDateTime;
	}

	public boolean isResend() {
		return mIsResend;
	}

	public void setIsResend(boolean isResend) {
		mIsResend = isResend;
	}

	public String getTrackingID() {
		return mTrackingID;
	}

	public void setTrackingID(String trackingID) {
		mTrackingID = trackingID;
	}

	public boolean isAckSigned() {
		return mAckSigned;
	}

	public void setAckSigned(boolean ackSigned) {
		mAckSigned = ackSigned;
	}

	public boolean isNrEnabled() {
		return this.mNrEnabled;
	}

	public void setNrEnabled(boolean nrEnabled) {
		this.mNrEnabled = nrEnabled;
	}

	/**
	 * Set the flag if error occurs.
	 * 
	 * @param errorOccur
	 */
	public void setErrorOccur(boolean errorOccur) {
		mErrorOccur = errorOccur;
	}

	/**
	 * Check the flag if error occurs.
	 * 
	 * @return The flag if error occurs.
	 */
	public boolean isErrorOccur() {
		return mErrorOccur;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void setCheckPointRecovered(boolean recovered) {
		mCheckPointRecovered = recovered;
	}

	public boolean isCheckPointRecovered() {
		return mCheckPointRecovered;
	}

	/**
	 * Reads and writes the pulled-message transaction ID field.
	 */
	public String getSFMsgTransID() {
		return pulledMsgTransacID;
	}

	public void setSFMsgTransID(String sfMsgID) {
		pulledMsgTransacID = sfMsgID;
	}

	public void setPushPullState(int state) {
		pushPullState = state;
	}

	public int getPushPullState() {
		return pushPullState;
	}

	public void setPullingInterval(int interval) {
		pullingInterval = interval;
	}

	public int getPullingInterval() {
		return pullingInterval;
	}

	public void setMaxPullingInterval(int maxInterval) {
		maxPullingInterval = maxInterval;
	}

	public int getMaxPullingInterval() {
		return maxPullingInterval;
	}

	public void setPullingTimes(int times) {
		pullingTimes = times;
	}

	public String getAgreementRefValue() {
		return agreementRefValue;
	}

	public void setAgreementRefValue(String agreementRefValue) {
		this.agreementRefValue = agreementRefValue;
	}

	public String getAgreementRefType() {
		return agreementRefType;
	}

	public void setAgreementRefType(String agreementRefType) {
		this.agreementRefType = agreementRefType;
	}

	public void setPushAndPullInit(boolean pushPullInit) {
		pushAndPullInit = pushPullInit;
	}

	public boolean getPushPullInit() {
		return pushAndPullInit;
	}

	public void setMpc(String mpc) {
		this.mpc = mpc;
	}

	public String getMpc() {
		return mpc;
	}

	public int getSyncReplyHint() {
		return mSyncReplyHint;
	}

	public void setSyncReplyHint(int syncReplyHint) {
		this.mSyncReplyHint = syncReplyHint;
	}

	public String getCorrelationID() {
		return mCorrelationID;
	}

	public void setCorrelationID(String mCorrelationID) {
		this.mCorrelationID = mCorrelationID;
	}
}
