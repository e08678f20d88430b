/*
 * Holds the ebXML header values for one outbound message and passes them to and from its
 * EBXMLTransactionContext. There are three ways to build one. It can copy an existing outbound
 * context with new payload and a new message ID. It can build a reply from an inbound context,
 * picking the message type from the subject. Or it can read every header value from the
 * transport's message map, generating IDs when they are absent. For sequenced requests with a
 * supplied conversation ID, and for sequenced contexts revived from hibernation, it takes the next
 * number from the stored conversation-queue record and writes back that number plus one with a
 * fresh expiry.
 */
package com.tibco.ax.ebxml.runtime.outbound;

import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.ebxml.messageorder.ConverQueDBAccess;
import com.tibco.ax.ebxml.messageorder.ConverQueTransEntry;
import com.tibco.ax.ebxml.messageorder.IConverQueAccess;
import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * The outbound message context skeleton.
 * 
 */
public class EBXMLOBMsgContext extends OBMessageContext implements
		EBXMLConstants {

	private static final long serialVersionUID = -3455539580403290654L;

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

	private String cpaID;

	private String conversationID;

	private String messageID;

	private boolean dupElimination;

	private boolean ackRequested;

	private boolean ackSignatureRequested;

	private boolean sequenced;

	private boolean isOutgoingRequest;

	/**
	 * Stays -1 unless a sequenced request or a revived sequenced context takes a number from the
	 * conversation-queue record.
	 */
	private int sequenceNo = -1;

	private String request;

	private String response;

	/**
	 * True when the message ID was generated here rather than taken from the message map;
	 * createTransactionContext copies it to the transaction context.
	 */
	private boolean genMessageId;

	private boolean retry;

	/**
	 * True only when this context generated the conversation ID for an outgoing request; copies
	 * and inbound replies leave it false.
	 */
	private boolean genConversationID;

	private EBXMLSyncReplyContext syncReply;

	/**
	 * The default 3 is the value the inbound-reply constructor picks for subject "Response"; the
	 * other constructors keep it, except the copy constructor, which carries over a 6.
	 */
	private int msgType = 3;

	private String statusCode;

	private String statusMsg;

	private Integer timeToLive;

	private String trackingID;

	/**
	 * Shares the transport and the transaction context of the original but carries new payload and
	 * a newly generated RFC 2822 message ID. The conversation ID is reused, so genConversationID
	 * is false, status is reset to 200/OK, and request and response are cleared.
	 */
	public EBXMLOBMsgContext(EBXMLOBMsgContext orgObMsgContext, MessageData data) {
		super(orgObMsgContext.getTransport());
		this.mTransactionContext = orgObMsgContext.getCurrentTransactionContext();
		getBusinessMsg().setMessage(data);
		this.isOutgoingRequest = orgObMsgContext.isOutgoingRequest();
		messageID = BCMimeMessage.getRFC2822MsgID();
		this.genMessageId = true;
	
		mFromPartnerName = orgObMsgContext.mFromPartnerName;
		mToPartnerName = orgObMsgContext.mToPartnerName;
		
		// Only type 6 is carried over; any other type on the original leaves this copy at the
		// default 3.
		if (orgObMsgContext.getMsgType() == 6) {
			msgType = 6;
		}
		
		this.closure = orgObMsgContext.getClosure();
		this.hostDomain = orgObMsgContext.getHostDomain();
		this.hostID = orgObMsgContext.getHostID();
		this.tpName = orgObMsgContext.getTpName();
		this.tpDomain = orgObMsgContext.getTpDomain();
		this.organization = orgObMsgContext.getOrganization();
		this.businessProcess = orgObMsgContext.getBusinessProcess();
		this.businessProcessVersion = orgObMsgContext
				.getBusinessProcessVersion();
		this.transactionName = orgObMsgContext.getTransactionName();
		this.cpaID = orgObMsgContext.getCPAID();
		this.conversationID = orgObMsgContext.getConversationID();
		this.genConversationID = false;
		this.dupElimination = orgObMsgContext.isDupElimination();
		this.ackRequested = orgObMsgContext.isAckRequested();
		this.ackSignatureRequested = orgObMsgContext.isAckRequireSigned();
		this.sequenced = orgObMsgContext.isSequenced();
		this.request = null;
		this.response = null;
		this.setHibernationTimeout(orgObMsgContext.getHibernationTimeout());
		this.statusCode = "200";
		this.statusMsg = "OK";
		this.retry = false;
		// set new time to live to the new message
		this.timeToLive = orgObMsgContext.getTimeToLive();
		this.trackingID = orgObMsgContext.getTrackingID();
	}

	/**
	 * Builds a reply to an inbound message; the inbound transaction context must be an
	 * EBXMLTransactionContext or the cast throws ClassCastException.
	 */
	public EBXMLOBMsgContext(MessageData messageData,
			IBMessageContext ibMsgContext) {
		super(ibMsgContext, messageData);
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) ibMsgContext
				.getCurrentTransactionContext();

		this.messageID = txContext.getHibernationID();
		// the preset messageID in the transaction context is the RefToMessageId
		// in inbound message.

		this.retry = false;
		// type for error msg header
		String subject = messageData.getSubject();
		// A null or unknown subject matches none of the equals checks and gives type 0; for
		// example "Receipt" gives 2 and "Error" gives 4.
		if ("MshAck".equals(subject)) {
			msgType = 1;
		} else if ("Receipt".equals(subject)) {
			msgType = 2;
		} else if ("Error".equals(subject)) {
			msgType = 4;
		} else if ("Response".equals(subject)) {
			msgType = 3;
		} else if ("Exception".equals(subject)) {
			msgType = 6;
		} else {
			msgType = 0;
		}
		
		// The reply takes its message type from the inbound transport's type.
		this.setMessageType(ibMsgContext.getTransport().getType());
	}
	
	/**
	 * Constructor used for outbound message.
	 * 
	 * @param transport
	 *            is the outbound transport object.
	 */
	public EBXMLOBMsgContext(BoTransport transport) {
		// Reads every header value from the transport message, which must be a Map; missing keys
		// leave the matching field null or false.
		super(transport);
		this.isOutgoingRequest = transport.isRequest();
		Map msg = (Map) transport.getMessage().getMessage();
		messageID = (String) msg.get("messageID");
		// A supplied ID is used as is and also written to the inherited mMessageID, so both hold
		// the same value in either branch.
		if (messageID != null) {
			this.mMessageID = messageID;
			genMessageId = false;
		} else {
			messageID = BCMimeMessage.getRFC2822MsgID();
			this.mMessageID = messageID;
			genMessageId = true;
		}
		// toString lets a numeric code be passed, for example Integer 500 becomes "500"; an absent
		// code leaves statusCode null.
		Object obj = msg.get("statusCode");
		if (obj != null)
			statusCode = obj.toString();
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

		cpaID = (String) msg.get("cpaID");

		conversationID = (String) msg.get("conversationID");

		// A conversation ID is generated only for outgoing requests and doubles as the document
		// ID; a response without one keeps null.
		if (conversationID == null && isOutgoingRequest) {
			conversationID = UUIDHexGenerator.newUUID();
			this.genConversationID = true;
			this.setDocumentID(conversationID);
		} else {
			this.genConversationID = false;
		}

		// BooleanUtils.toBoolean maps a null Boolean to false, so absent flags mean off; a value
		// that is not a Boolean fails the cast.
		dupElimination = BooleanUtils.toBoolean((Boolean) msg
				.get("dupElimination"));
		ackRequested = BooleanUtils.toBoolean((Boolean) msg
				.get("ackRequested"));
		ackSignatureRequested = BooleanUtils.toBoolean((Boolean) msg
				.get("ackSignatureRequested"));
		sequenced = BooleanUtils.toBoolean((Boolean) msg.get("sequenced"));
		request = (String) msg.get("request");
		timeToLive = (Integer) msg.get("timeToLive");
		trackingID = (String) msg.get("trackingID");

		// Short-circuit order means isPingOrStatusReq, which reads configuration, only runs for
		// sequenced requests in a supplied conversation.
		if (transport.isRequest() && (!genConversationID && sequenced && !isPingOrStatusReq())) {
			try {
				IConverQueAccess converQueAccess = ConverQueDBAccess
						.getInstance();
				ConverQueTransEntry converEntry = null;
				converEntry = converQueAccess.retrieveConverQueInfo(conversationID);
				Long expiration = getQueueConverExpiration();
				// With no record, this message gets 0 and the record stores 1 as next; the next
				// message then gets 1 and stores 2.
				if (converEntry == null) {
					sequenceNo = 0;
					// not contain record for this conversation; create
					// record for this conversation
					converQueAccess
							.storeConverQueInfo(conversationID, 1, -1, "Waiting",expiration);
				} else {
					sequenceNo = converEntry.getNextToTPSeqNO();
					converQueAccess.updateConverQue(conversationID, converEntry
							.getNextToTPSeqNO() + 1, -1, null,expiration);
				}
			} catch (B2BException e) {
				// A store failure is only printed, so sequenceNo stays -1 and construction
				// continues.
				e.printStackTrace();
			}
		}

		response = (String) msg.get("response");

		// 15 minutes
		Long hibernationTimeout = new Long(60000 * 15);
		this.setHibernationTimeout(hibernationTimeout);

		this.retry = false;
	}

	/**
	 * Provider explicitly overwrite this method to return operationID
	 * 
	 * Operation ID is a concatenation of the following, separated by "/":
	 * organization, businessProcess, businessProcessVersion, transactionName.
	 * If these are not all present, the "operationID" entry of the message
	 * is used.
	 * 
	 * When overriding this method, return null if operationID cannot be
	 * inferred.
	 * 
	 * @return operationID to be used for this provider operation
	 */
	protected String inferOperationID() {
		// return org name,bp name,bp version,tx name

		Map msg = (HashMap) mTransport.getMessage().getMessage();

		// Example: organization "O", businessProcess "P", version "1.0", transaction "T" give
		// "O/P/1.0/T". The message must be a HashMap for the cast to succeed.
		String opID = null;

		String organization, busiProc, busiProcVer, txName;
		organization = (String) msg.get("organization");
		busiProc = (String) msg.get("businessProcess");
		busiProcVer = (String) msg.get("businessProcessVersion");
		txName = (String) msg.get("transactionName");

		if (organization != null && busiProc != null && busiProcVer != null
				&& txName != null) {
			opID = organization + "/" + busiProc
					+ "/" + busiProcVer + "/"
					+ txName;
		}

		// If any of the four parts is null, the whole concatenation is skipped and the map's own
		// "operationID" is used, which may also be null.
		if (opID == null)
			opID = (String) msg.get("operationID");

		return opID;
	}

	public boolean isGenMessageId() {
		return genMessageId;
	}

	public String getTpName() {
		return tpName;
	}

	/**
	 * @param hostDomain
	 *            The hostDomain to set.
	 */
	public void setHostDomain(String hostDomain) {
		this.hostDomain = hostDomain;
	}

	@Override
	public String getHostDomain() {
		return hostDomain;
	}

	/**
	 * @param hostId
	 *            The hostId to set.
	 */
	public void setHostId(String hostId) {
		this.hostID = hostId;
	}

	@Override
	public String getHostID() {
		return hostID;
	}

	/**
	 * Reuses an existing context, such as the one the copy constructor shares, and creates one
	 * only when none exists. In both cases it overwrites the context's closure, conversation ID
	 * and generation flags with this message's values.
	 */
	@Override
	public void createTransactionContext(BCTrace trace) {
		if (getCurrentTransactionContext() == null) {
			super.createTransactionContext(trace);
		}
		// The inherited creation must yield an EBXMLTransactionContext or this cast fails.
		EBXMLTransactionContext txn = (EBXMLTransactionContext) getCurrentTransactionContext();
		txn.setClosure(closure);
		txn.setConversationID(conversationID);
		txn.setGenConversationID(genConversationID);
		txn.setGenMessageID(genMessageId);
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

	public String getCPAID() {
		return cpaID;
	}

	/**
	 * @return Returns the statusCode.
	 */
	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * @return Returns the statusMsg.
	 */
	public String getStatusMsg() {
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

	public String getResponse() {
		return response;
	}

	public Integer getTimeToLive() {
		return timeToLive;
	}

	public String getTrackingID() {
		return trackingID;
	}

	/**
	 * @return Returns the retry.
	 */
	public boolean isRetry() {
		return retry;
	}

	/**
	 * @param retry
	 *            The retry to set.
	 */
	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	@Override
	public String getMessageID() {
		return messageID;
	}

	public boolean isGenConversationID() {
		return genConversationID;
	}

	public EBXMLSyncReplyContext getSyncReply() {
		return syncReply;
	}

	public void setSyncReply(EBXMLSyncReplyContext syncReply) {
		this.syncReply = syncReply;
	}

	/**
	 * After the swap, host and trading-partner domain and ID are overwritten from the transaction
	 * context. The swap itself is not idempotent: calling this twice swaps the partners back.
	 */
	@Override
	public void syncupWithTransactionContext(TransactionContext trContext) {
		super.syncupWithTransactionContext(trContext);
		// switch from and to partner before send
		IParticipant tmpPartipant = getFromParticipant();
		setFromPartner(getToParticipant());
		setToPartner(tmpPartipant);
		EBXMLTransactionContext tc = (EBXMLTransactionContext) trContext;
		this.setHostDomain(tc.getHostDomain());
		this.setHostId(tc.getHostId());
		this.setTpDomain(tc.getTpDomain());
		this.setTpID(tc.getTpId());
	}

	/**
	 * Retrieve a transaction context from hibernation store using the specified
	 * parameters. The retrieved transaction context is deleted from the
	 * hibernation store. If no ID is given, a new transaction context is
	 * created.
	 * 
	 * @param trID
	 *            the unique identification of the transaction context in the
	 *            hibernation store.
	 * @param lockOnResurrect
	 *            status to indicate if lock status needs to be checked if the
	 *            transaction is being revived.
	 * @param trace
	 *            needed by the operation.
	 */
	public void retrieveTransactionContext(String trID,
			boolean lockOnResurrect, BCTrace trace) throws GtwyException {
		// A null ID creates or reuses a context and returns early, without the closure, sequencing
		// or partner sync applied below.
		EBXMLTransactionContext context = null;
		if (trID == null) {
			createTransactionContext(trace);
			context = (EBXMLTransactionContext) getCurrentTransactionContext();
			return;
		}

		try {
			// Fetching also deletes the hibernated entry, so a given ID can be revived only once;
			// store errors are rethrown as EBXMLRuntimeException with code EBXML-173699.
			context = (EBXMLTransactionContext) EBXMLHibernation
					.fetchAndDeleteTransaction(trID, lockOnResurrect, trace);
		} catch (B2BException e) {
			String errorCode = EBXMLUtil.getErrorCode("EBXML-173699");
			String paramList[] = { e.getMessage() };
					
			String errorMsg = EBXMLUtil.getErrorDescription("EBXML-173699",
					paramList);
			throw new EBXMLRuntimeException(errorCode, errorMsg, e);
		}

		if (trID != null) {
			EBXMLTransactionContext trContext = context;
			// The hibernation ID becomes the closure of the revived context.
			trContext.setClosure(trID);
			if (trContext.isSequenced()) {
				// A sequenced response advances the conversation's next number the same way an
				// outbound request does. A missing record leaves sequenceNo at -1 and store errors
				// are propagated.
				handleSequencedResponse(trContext);
			}
			// Partner and host values are synced from the revived context only after sequencing
			// has been handled.
			syncupWithTransactionContext(context);
		}
	}
	
	/**
	 * Returns the host's "expireQueue" property of its ebXML protocol, in days. It uses the host
	 * named by hostDomain and hostID when both are non-blank, otherwise the default host. Any
	 * exception, including a missing profile, protocol or property or a null value, is swallowed
	 * and leaves the default of 1000.
	 */
	private int getHostQueuedConverExpiration(){
		int expiration = 1000;
		try{
			IParticipant p;
			if(StringUtils.isNotBlank(hostDomain)&&StringUtils.isNotBlank(hostID)){
				p = RuntimeBootstrap.sGetInstance().getConfigHandle().getPProfileStore().getProfileByDomainId(hostDomain,hostID);
			}else{
				p = RuntimeBootstrap.sGetInstance().getConfigHandle().getPProfileStore().getDefaultHost();
			}
			Map values = p.getEnabledProtocolByName("ebXML").getProperties();
			IPropertyValue expirationI = (IPropertyValue)values.get("expireQueue");
			expiration = (Integer)expirationI.getValue();
		}catch(Exception e){
			
		}
		
		return expiration;
	}
	
	/**
	 * Converts the day count into an absolute expiry time in epoch milliseconds.
	 */
	private Long getQueueConverExpiration(){
		int expirationDays = getHostQueuedConverExpiration();
		Long expiration;
		if(expirationDays <= 0){
			//no expiration
			expiration = null;
		}else {
			Date date = new Date();
			// The 24L keeps the multiplication in long arithmetic: 1000 days is 86,400,000,000 ms,
			// which would overflow an int.
			expiration = date.getTime()+expirationDays * 24L * 60 * 60 * 1000;
		}
		
		return expiration;
	}

	/**
	 * Unlike the request path, this never creates a record; the expiry is computed only when a
	 * record exists.
	 */
	private void handleSequencedResponse(EBXMLTransactionContext trContext) {
		try {
			String conversationID = trContext.getConversationID();
			IConverQueAccess converQueAccess = ConverQueDBAccess.getInstance();
			ConverQueTransEntry converEntry = null;
			converEntry = converQueAccess.retrieveConverQueInfo(conversationID);
			if (converEntry == null) {
				// something is wrong, the record should be there
				// can not do any thing, just skip
				sequenceNo = -1;
			} else {
				// The revived context takes the record's next number, for example 3, and the
				// record is advanced to 4.
				sequenceNo = converEntry.getNextToTPSeqNO();
				Long expiration = getQueueConverExpiration();
				converQueAccess.updateConverQue(conversationID, converEntry
						.getNextToTPSeqNO() + 1, -1, null,expiration);
			}
		} catch (B2BException e) {
			String errorCode = EBXMLUtil.getErrorCode("EBXML-173699");
			String paramList[] = { e.getMessage() };
			throw new EBXMLRuntimeException(errorCode, EBXMLUtil.getErrorDescription("EBXML-173699", paramList), e);
		}

	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	/**
	 * Changing the ID here reaches the transaction context only at the next
	 * createTransactionContext, and genConversationID is left unchanged.
	 */
	public void setConversationID(String conversationID) {
		this.conversationID = conversationID;
	}

	/**
	 * @return Returns the tpID.
	 */
	public String getTpID() {
		return tpID;
	}

	/**
	 * @param tpID The tpID to set.
	 */
	public void setTpID(String tpID) {
		this.tpID = tpID;
	}

	/**
	 * @param tpName The tpName to set.
	 */
	public void setTpName(String tpName) {
		this.tpName = tpName;
	}

	/**
	 * @param tpDomain The tpDomain to set.
	 */
	public void setTpDomain(String tpDomain) {
		this.tpDomain = tpDomain;
	}
	
	/**
	 * Returns true when the operation is unknown or its service or request action is missing, so
	 * such requests also skip sequence numbering. Otherwise it returns true only for the actions
	 * Ping and StatusRequest on the ebXML message service URN.
	 */
	private boolean isPingOrStatusReq() {
		IOperationInfo opInfo = getConfigReader().getOperationById(getOperationID());
		String actionName = null;
		String service = null;
		if (opInfo != null) {
			Map props = opInfo.getProperties();
			// The property key is matched exactly as written, so the configuration must use this
			// same spelling.
			IPropertyValue propValue = (IPropertyValue) props.get("Service Infomation.service");
			if (propValue != null && propValue.getValue() != null) {
				service = propValue.getValue().toString();
			}
			actionName = opInfo.getRequestAction().getName();
		}
		if (actionName != null && service != null) {
			if (actionName.equals("Ping") && service.equals("urn:oasis:names:tc:ebxml-msg:service")) {
				return true;
			} else if (actionName.equals("StatusRequest") && service.equals("urn:oasis:names:tc:ebxml-msg:service")) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
}
