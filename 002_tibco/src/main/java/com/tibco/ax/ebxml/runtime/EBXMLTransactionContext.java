/*
 * Keeps the state of one ebXML transaction on top of the framework TransactionContext:
 * hibernation, conversation and message IDs, acknowledgement and duplicate-elimination flags,
 * retry and timing values, and the host and trading partner identity. Status hints build up as bit
 * flags, and mProcessRequest picks whether the request or the response action and ack flag apply.
 * Duplicate-detection entries and message IDs gathered during processing are held in lists.
 * removeHibernation deletes them from their stores and also deletes every hibernation record the
 * context points at.
 */
package com.tibco.ax.ebxml.runtime;

import com.tibco.ax.ebxml.ebxmltags.ReferenceType;
import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.ebxml.opinfo.EBXMLAction;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.status.IStatusAccess;
import com.tibco.ax.ebxml.status.StatusDBAccess;
import com.tibco.ax.fw.db.DupDetectionTransactionEntry;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

import java.util.ArrayList;
import java.util.List;

public class EBXMLTransactionContext extends TransactionContext implements EBXMLConstants
{
	private static final long serialVersionUID = -7052948100410411957L;

	/**
	 * Status hints kept as a bit set: setStatusHint ORs new bits in, while setNStatusHint replaces
	 * the whole value.
	 */
	private int mNStatusHint = 0; 
	
	private int mCurrentStatus = 0;
	
	private String mHibernationID; 

	private Long mHibernationTimeout;
	
	private String mConversationID;
	
	private String mClosure;
	
	private EBXMLOperationInfo mOperationInfo;
	
	private String mRequestMessageID;
	
	private String mResponseMessageID;
	
	/**
	 * Hibernation ID of the inbound message; null until set, and reset to null by
	 * removeHibernation once its record is deleted.
	 */
	private String mIbMsgHiberID = null;
	
	private boolean mHostInitiated;
	
	private boolean mGenMessageID;
	
	private boolean mGenConversationID;
	
	private boolean mAckSigned = false;
	
	private boolean mDupElimination = false;
	
	private boolean mRequestAckRequested = false;
	
	private boolean mResponseAckRequested = false;
	
    /**
     * Set by hibernateParam or its setter; removeHibernation deletes this record and clears the
     * field when the delete succeeds.
     */
    private String mMessageHibernationID ;
	
    protected int mMaxRetryCount ;
    
    protected int mCurrentCount ;
    
    protected int mStopStatusHint ;
    
    protected int mTimeToWait ;
    
    protected int mTimeToLive;
    
    /**
     * Zero means not yet set; hibernateParam stamps it on the first call or when asked to reset.
     */
    protected long mTimeStamp ;
    
    protected long mOriginalMessageDateTime;
    
    
	/**
	 * Previous hibernation ID, saved by setHibernationID so removeHibernation can delete the
	 * superseded record.
	 */
	private String mOldHibernationID;
	
	private String mTransactionName;
	
	/**
	 * True selects the request action and request ack flag; false selects the response ones.
	 */
	private boolean mProcessRequest = true;
	
	private boolean mSequenced = false;
	
	// For Dup Detection;
	protected ArrayList<DupDetectionTransactionEntry> mDupEntries;
	/**
	 * Message IDs whose status entries removeMessageIDs deletes when the transaction is cleaned
	 * up.
	 */
	protected ArrayList<String> mMessageIDs;
	
	/**
	 * Both sequence numbers stay -1 until a setter assigns them.
	 */
	protected int mInitiatorSequenceNo = -1;
	protected int mResponderSequenceNo = -1;
	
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

	protected String mHostName;
	protected String mTpName;
	protected List<ReferenceType> references; 
	
	protected String mHostDomain;
	protected String mHostId;
	protected String mTpDomain;
	protected String mTpId;
	
	protected boolean mIsResend = false;
	
	protected String specificationID;
	
	public EBXMLTransactionContext(String protocolName)
	{
		super(protocolName);
		mTimeStamp = 0L;
		// Both lists are created here, so the add and remove methods never meet a null list.
		mDupEntries = new ArrayList<DupDetectionTransactionEntry>();
		mMessageIDs = new ArrayList<String>();
	}

	protected String mTrackingID;

	protected boolean mNeedSyncExceptionMshAck;
	protected boolean mNeedASyncExceptionMshAck;

	public boolean isNeedSyncExceptionMshAck() {
		return mNeedSyncExceptionMshAck;
	}

	public void setNeedSyncExceptionMshAck(boolean needSyncExceptionMshAck) {
		this.mNeedSyncExceptionMshAck = needSyncExceptionMshAck;
	}
	
	public boolean isNeedASyncExceptionMshAck() {
		return mNeedASyncExceptionMshAck;
	}

	public void setNeedASyncExceptionMshAck(boolean needASyncExceptionMshAck) {
		this.mNeedASyncExceptionMshAck = needASyncExceptionMshAck;
	}

	/**
	 * Entries match on fingerprint alone, ignoring case; a null fingerprint on b gives false,
	 * since equalsIgnoreCase(null) is false.
	 */
	private boolean isEqualEntry(DupDetectionTransactionEntry a, DupDetectionTransactionEntry b)
	{
		if(a.getFingerPrint().equalsIgnoreCase(b.getFingerPrint())) {
			return true;
		}
		else 
			return false;
	}
	
	/**
	 * Looks for a saved DupDetectionTransactionEntry with the same fingerprint
	 * (compared case-insensitively).
	 * @param dupTransactionEntry
	 * @return -1: not like any entry saved in this.mDupEntries
	 *          index of the entry in this.mDupEntries.
	 */
	private int containEntry(DupDetectionTransactionEntry dupTransactionEntry)
	{
		for(int i=0;i<mDupEntries.size();i++) {
			if(isEqualEntry(mDupEntries.get(i), dupTransactionEntry)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Appends only fingerprints not yet held. When isSameMessageID is true, mCurrentDupEntry is
	 * pointed at the entry. With two entries saved, a new fingerprint goes to index 2 and
	 * mCurrentDupEntry becomes 2. A fingerprint matching index 0 adds nothing and sets
	 * mCurrentDupEntry to 0.
	 */
	public void addDupTransactionEntry(DupDetectionTransactionEntry dupTransactionEntry, boolean isSameMessageID)
	{
		int nPosition = containEntry(dupTransactionEntry);
		if(nPosition < 0) {
			if(isSameMessageID) {
				// Read before the add so that size() equals the index the new entry will take.
				mCurrentDupEntry = mDupEntries.size();
			}
			mDupEntries.add(dupTransactionEntry);
		} else {
			if(isSameMessageID) {
				mCurrentDupEntry = nPosition;
			}
		}
	}

	/**
	 * Deletes each entry through the duplicate-detection store. A B2BException stops the loop and
	 * is traced. The list is then not cleared, so the entries left over stay in it.
	 */
	public void removeDuptransactionEntry(BCTrace trace)
	{
		EBXMLDupDetectAccessImpl dupImpl = EBXMLDupDetectAccessImpl.getInstance();
		try {
			for(int i=0; i<mDupEntries.size(); i++) {
				dupImpl.removeDupDetectEntry(this.getAuditContext(), mDupEntries.get(i), trace);
			}
			mDupEntries.clear();
		} catch (B2BException e) {
			trace.error(e);
		}
	}
	
	/**
	 * mCurrentDupEntry starts at 0, so with entries saved but none flagged by isSameMessageID this
	 * returns the first one. It returns null when the list is empty or the index is past its end.
	 */
	public DupDetectionTransactionEntry getLastDuptransactionEntry() {
		if(mDupEntries.size()>0 && mCurrentDupEntry < mDupEntries.size())
			return mDupEntries.get(mCurrentDupEntry);
		else
			return null;
	}
	
	/**
	 * add this MESSAGE_ID into the Status list.
	 */
	public void addMessageID(String messageID) {
		mMessageIDs.add(messageID);
	}
	
	/**
	 * Same pattern as removeDuptransactionEntry: status rows are deleted one by one, and after a
	 * B2BException the list is kept rather than cleared.
	 */
	public void removeMessageIDs(BCTrace trace) {
		IStatusAccess statusDBAccess = StatusDBAccess.getInstance();
		try {
			for(int i=0; i<mMessageIDs.size(); i++) {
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
		this.mRequestAckRequested = requestAckRequested;
	}

	public boolean isResponseAckRequested() {
		return mResponseAckRequested;
	}

	public void setResponseAckRequested(boolean responseAckRequested) {
		this.mResponseAckRequested = responseAckRequested;
	}

	public boolean isDupElimination() {
		return mDupElimination;
	}

	public void setDupElimination(boolean dupElimination) {
		this.mDupElimination = dupElimination;
	}

	public boolean isHostInitiated() {
		return mHostInitiated;
	}

	public void setHostInitiated(boolean request) {
		this.mHostInitiated = request;
	}

	
	/**
	 * The first call generates an RFC 2822 message ID through BCMimeMessage. Later calls return
	 * that same ID until setHibernationID replaces it.
	 */
	public String getHibernationID() {
		if (mHibernationID == null) {
			mHibernationID = BCMimeMessage.getRFC2822MsgID();
		}
		return mHibernationID;
	}

	
	/**
	 * If this is called before any getHibernationID, the saved old ID is null and
	 * removeHibernation skips deleting it.
	 */
	public void setHibernationID(String hibernationID) {
		this.mOldHibernationID = this.mHibernationID;
		this.mHibernationID = hibernationID;
	}

	
	public Long getHibernationTimeout() {
		return mHibernationTimeout;
	}

	
	public void setHibernationTimeout(Long timeout) {
		this.mHibernationTimeout = timeout;
	}

	
	public String getConversationID() {
		return mConversationID;
	}

	
	public void setConversationID(String conversationID) {
		this.mConversationID = conversationID;
	}

	/**
	 * Defaults to the hibernation ID and may generate it. A value given to setClosure takes its
	 * place.
	 */
	public String getClosure() {
		if (mClosure == null) {
			mClosure = getHibernationID();
		}
		return mClosure;
	}


	public void setClosure(String closure) {
		this.mClosure = closure;
	}

	
	/**
	 * Hints accumulate: setting 0x1 and then 0x4 leaves 0x5, and hasStatusHint(0x4) is then true.
	 */
	public void setStatusHint(int statusHint) {
		this.mNStatusHint |= statusHint;
	}
	
	public boolean hasStatusHint(int statusHint) {
		return (this.mNStatusHint & statusHint) != 0;
	}

	/**
	 * Compares the low 16 bits as a number, not as flags: a value of 0x10005 masks to 5, so
	 * isAfterStatusHint(4) is true.
	 */
	public boolean isAfterStatusHint(int statusHint) {
		return (this.mNStatusHint & 0xffff) > statusHint; 
	}

	
	public EBXMLOperationInfo getOperationInfo() {
		return mOperationInfo;
	}

	
	public void setOperationInfo(EBXMLOperationInfo operationInfo) {
		this.mOperationInfo = operationInfo;
	}

	public String getRequestMessageID() {
		return mRequestMessageID;
	}

	
	public void setRequestMessageID(String requestMessageID) {
		this.mRequestMessageID = requestMessageID;
	}

	
	public String getResponseMessageID() {
		return mResponseMessageID;
	}

	
	public void setResponseMessageID(String responseMessageID) {
		this.mResponseMessageID = responseMessageID;
	}

	/**
	 * get handle 
	 * @return
	 */
	public String getIbMsgHiberID() {
		return mIbMsgHiberID;
	}

	/**
	 * push handle referance 
	 * @param ibMsgHiberID
	 */
	public void setIbMsgHiberID(String ibMsgHiberID) {
		this.mIbMsgHiberID = ibMsgHiberID;
	}

	/**
	 * An IBMsgReplyContext has its sender and receiver swapped into the partner fields. For host
	 * and trading partner, an outbound context treats its sender as host. Any other context must
	 * be an EBXMLIBMsgContext, or the cast throws ClassCastException; only that branch fills the
	 * domain and ID fields.
	 */
	protected void prepareToHybernate(MessageContext context)
	{
		if (context instanceof IBMsgReplyContext) {
			this.mToPartner = context.getFromParticipantName();
			this.mFromPartner = context.getToParticipantName();
			this.mOperationName = context.getOperationID();
		} else {
			this.mFromPartner = context.getFromParticipantName();
			this.mToPartner = context.getToParticipantName();
			this.mOperationName = context.getOperationID();
		}
		
		if (context instanceof OBMessageContext) {
			this.mHostName = context.getFromParticipantName();
			this.mTpName = context.getToParticipantName();
			
		} else {
			EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) context;
			this.mHostName = ibMsgContext.getToParticipantName();
			this.mTpName = ibMsgContext.getFromParticipantName();
			
			this.mHostDomain = ibMsgContext.getToDomain();
			this.mHostId = ibMsgContext.getToID();
			this.mTpDomain = ibMsgContext.getFromDomain();
			this.mTpId = ibMsgContext.getFromID();
		}
	}
	
	public int getNStatusHint() {
		return mNStatusHint;
	}
	
	/**
	 * Replaces every accumulated hint bit at once, unlike setStatusHint.
	 */
	public void setNStatusHint(int statusHint) {
		mNStatusHint = statusHint;
	}


	public String getMessageHibernationID() {
		return mMessageHibernationID;
	}



    public void setMessageHibernationID(String messageHibernationID) {
		this.mMessageHibernationID = messageHibernationID;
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
	 * Counts retries up from the 0 that hibernateParam sets; nothing here compares it with
	 * mMaxRetryCount.
	 */
	public void increaseRetryCount() {
		mCurrentCount++;
	}

	/**
	 * set hibernate related parameters.
	 */
    public void hibernateParam(String messageHibernationID, int maxRetryCount, int stopStatusHint, int timeToWait, boolean reset) 
	{
		// a null messageHibernationID keeps the current one; only the other values are updated.
		if (messageHibernationID != null) {
			this.mMessageHibernationID = messageHibernationID;
		}
		
		// Each call starts the retry count over, even when the hibernation ID is kept.
		this.mCurrentCount = 0;
		this.mMaxRetryCount = maxRetryCount;
		this.mStopStatusHint = stopStatusHint;
		this.mTimeToWait = timeToWait;
		
		// The timestamp of the first hibernation survives later calls unless reset is true.
		if(this.mTimeStamp == 0 || reset) {
			this.mTimeStamp = System.currentTimeMillis();
		}
	}

    public long getTimeStamp() {
		return mTimeStamp;
	}
	
	public boolean isGenMessageID() {
		return mGenMessageID;
	}

	
	public void setGenMessageID(boolean genMessageID) {
		this.mGenMessageID = genMessageID;
	}

	
	public boolean isGenConversationID() {
		return mGenConversationID;
	}

	
	public void setGenConversationID(boolean genConversationID) {
		this.mGenConversationID = genConversationID;
	}
	
	public String getOldHibernationID() {
		return mOldHibernationID;
	}

	public String getTransactionName() {
		return mTransactionName;
	}

	public void setTransactionName(String transactionName) {
		this.mTransactionName = transactionName;
	}
	
	
	/**
	 * Whether it is the Ping operation's message
	 * @return
	 */
	public boolean isPing()
	{
		// Returns false when no operation info is set.
		EBXMLOperationInfo opInfo = this.getOperationInfo();
		if(opInfo != null)
			return opInfo.isPing();
		else
			return false;
	}
	
	
	/**
	 * Whether it is the StatusRequest operation's message
	 * @return
	 */
	public boolean isStatusRequest()
	{
		EBXMLOperationInfo opInfo = this.getOperationInfo();
		if(opInfo != null)
			return opInfo.isStatusRequest();
		else
			return false;
	}
	
	public EBXMLAction getRequestAction()
	{
		if(this.mOperationInfo != null)
			return this.mOperationInfo.getRequestAction();
		else 
			return null;
	}
	
	public EBXMLAction getResponseAction()
	{
		if(this.mOperationInfo != null)
			return this.mOperationInfo.getResponseAction();
		else 
			return null;
	}
	
	/**
	 * Returns null without operation info; otherwise mProcessRequest picks between the request and
	 * response action.
	 */
	public EBXMLAction getCurrentAction()
	{
		if(this.mOperationInfo == null)
			return null;
		
		if(this.mProcessRequest)
			return this.mOperationInfo.getRequestAction();
		else
			return this.mOperationInfo.getResponseAction();
	}

	
	/**
	 * Follows the same direction switch as getCurrentAction, using the request or response ack
	 * flag.
	 */
	public boolean isAckRequested()
	{
		if(this.mProcessRequest)
			return isRequestAckRequested();
		else
			return isResponseAckRequested();
	}
	
	/**
	 * Precondition: operation info must be set, because getCurrentAction returns null without it
	 * and the call then throws NullPointerException.
	 */
	public boolean isReceiptAckRequired()
	{
		return this.getCurrentAction().isReceiptAckRequested();
	}
	
	/**
	 * Falls back to "mshSignalsOnly" when there is no current action.
	 */
	public String getSyncReplyMode()
	{
		if(getCurrentAction() != null)
			return getCurrentAction().getSyncMode();
		else 
			return "mshSignalsOnly";
	}

	
	public boolean isProcessRequest() {
		return mProcessRequest;
	}

	
	public void setProcessRequest(boolean processRequest) {
		// Setting the value it already holds leaves timeToLive untouched.
		if(this.mProcessRequest != processRequest) {
			if(this.isHostInitiated()) {
				// Switching direction on a host initiated transaction clears the timeToLive
				this.setTimeToLive(0); 
			}
		}
		this.mProcessRequest = processRequest;
	}

	
	public void setCurrentStatus(int currentStatus) {
		mCurrentStatus = currentStatus;
	}

	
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
		return this.mHostName;
	}

	public String getTpName() {
		return this.mTpName;
	}
	
	/**
	 * Each delete step swallows its own B2BException, so a failure does not stop the steps after
	 * it. The message and inbound hibernation IDs are set to null only after a successful delete.
	 */
	public void removeHibernation(BCTrace trace) {
		String oldTranID = this.getOldHibernationID();
		
		// Delete original hibernation  
		try {
			// The old ID is skipped when it equals the current one, since the current record is
			// deleted at the end anyway.
			if (oldTranID != null && !oldTranID.equals(this.getHibernationID())) {
				EBXMLHibernation.deleteHibernation(oldTranID, trace);
			}
		} catch (B2BException be) {
			//nothing to do
		}
		
		if (this.getMessageHibernationID() != null) {
			try {
				EBXMLHibernation.deleteHibernationAndCleanup(this.getMessageHibernationID(), trace);
				this.setMessageHibernationID(null);
			} catch (B2BException be) {
				//nothing to do
			}
		}

		if (this.getIbMsgHiberID() != null) {
			try {
				EBXMLHibernation.deleteHibernationAndCleanup(this.getIbMsgHiberID(), trace);
				this.setIbMsgHiberID(null);
			} catch (B2BException be) {
				//nothing to do
			}
		}
		
		// Dup-detection entries and status rows are removed before the main hibernation record is
		// deleted.
		this.removeDuptransactionEntry(trace);
		this.removeMessageIDs(trace);
		try {
			EBXMLHibernation.deleteHibernation(this.getHibernationID(), trace);
		} catch (B2BException be) {
			//nothing to do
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

	public String getSpecificationID() {
		return specificationID;
	}

	public void setSpecificationID(String specificationID) {
		this.specificationID = specificationID;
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
		this.mAckSigned = ackSigned;
	}

	protected boolean mNrEnabled;  

	
	public boolean isNrEnabled() {
		return mNrEnabled;
	}

	
	public void setNrEnabled(boolean nrEnabled) {
		this.mNrEnabled = nrEnabled;
	}

	private boolean mErrorOccur = false;  

	
	public void setErrorOccur(boolean errorOccur) {
		this.mErrorOccur = errorOccur;
	}

	public boolean isErrorOccur() {
		return mErrorOccur;
	}
	
	public List<ReferenceType> getReferences() {
		return references;
	}

	public void setReferences(List<ReferenceType> references) {
		this.references = references;
	}

	public String getHostDomain() {
		return mHostDomain;
	}

	public void setHostDomain(String _mHostDomain) {
		this.mHostDomain = _mHostDomain;
	}

	public String getHostId() {
		return mHostId;
	}

	public void setHostId(String _mHostId) {
		this.mHostId = _mHostId;
	}

	public String getTpDomain() {
		return mTpDomain;
	}

	public void setTpDomain(String _mTpDomain) {
		this.mTpDomain = _mTpDomain;
	}

	public String getTpId() {
		return mTpId;
	}

	public void setTpId(String _mTpId) {
		this.mTpId = _mTpId;
	}
	
	private int mSyncReplyHint;
	
	public int getSyncReplyHint() {
		return mSyncReplyHint;
	}

	public void setSyncReplyHint(int mSyncReplyHint) {
		this.mSyncReplyHint = mSyncReplyHint;
	}

	private String mCorrelationID;

	public String getCorrelationID() {
		return mCorrelationID;
	}

	public void setCorrelationID(String _correlationID) {
		this.mCorrelationID = _correlationID;
	}
	
	private String payload;

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}	
	
	/**
	 * Index into mDupEntries set by addDupTransactionEntry; it starts at 0 by default.
	 */
	protected int mCurrentDupEntry;
	
	private boolean mCheckPointRecovered;
	
	public void setCheckPointRecovered(boolean checkPointRecovered) {
		this.mCheckPointRecovered = checkPointRecovered;
	}
	
	public boolean isCheckPointRecovered() {
		return mCheckPointRecovered;
	}
	
}
