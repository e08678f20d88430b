package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.outbound.transport.FILETransport;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.Serializable;
import java.util.HashMap;

/**
 * OBMessageContext is the outbound implementation of
 * {@link com.tibco.ax.fw.runtime.impl.MessageContext}
 */
public class OBMessageContext extends MessageContext 
									 implements Serializable, RuntimeConstants,BCConstants{

	/**
	 * Changing this value makes previously serialized contexts fail to deserialize with an
	 * InvalidClassException.
	 */
	static final long serialVersionUID = 9087537698450181332L;
	protected BoTransport mTransport;
	protected String mClosureID;
	/**
	 * Transient, so this is not serialized and reads back as null after deserialization until
	 * setDestTransport is called again.
	 */
	protected transient TransportConfigWrapper mOBTransportInfo;
	protected String mOBMessageType = null;
	protected String mOBUrl = null;
	protected String mMimeMessageID = null;
	protected String mReceiptRequest = null;
	protected long mReceiptTimeout;
	protected String mReceiptMicValue = null;
	protected String mMDNReceipt = null;
	protected String mMDNTransport = null;
	protected String mMDNSigned = null;
	protected String mMDNType = null;
	protected String mMDNResponseFile = null;
	protected boolean mMDNErrorResponse = false;
	protected boolean mMDNPackaged = false;
	protected boolean mMDNSyncResponse = false;
	protected String mHiberId = null;
	protected Long mHiberTimeout = null;
	protected String mParentID;
	protected String mSchedulerAction=null;

	/**
	 * Constructor. Builds a OBMessageContext from a business object
	 * 
	 * @param transport -
	 *            the transport carrying the business object
	 */
	public OBMessageContext(BoTransport transport) {
		// The infer steps below read mTransport, so it is assigned before any of them runs. All of
		// them dereference it, so a null transport gets past the super call but not past
		// inferClosureID.
		super(transport!=null?transport.getBusinessProtocol():null, 
				transport!=null?transport.getMessage():null, 
				transport!=null?transport.getTransactionID():null, 
						OBMessageContext.class.getName(),
						2);
		mTransport = transport;
		mClosureID = inferClosureID();
		mOperationID = inferOperationID();
		mDocumentID = inferDocumentID();
		mParentID = inferParentID();
		mSchedulerAction= inferSchedulerAction();
		
	}

	/**
	 * Constructor. Builds a MessageContext from a named BusinessMessage
	 * 
	 * @param bmFromFile -
	 *            the message object wrapped by the new context
	 */
	protected OBMessageContext(String businessProtocol,
			Object bmFromFile,
			String trID
						) {
		super(businessProtocol, bmFromFile, trID, OBMessageContext.class.getName(), 2);
	}
	
	/**
	 * Creates an OB message context from another OB Message Context
	 * @param msgContext the existing OB message context
	 * @param message the business Object will be referred by the new transitory message context
	 */
	public OBMessageContext(OBMessageContext msgContext, Object message,
			String msgContextID, int direction) {
		super(msgContext, message,msgContextID,direction);
	}
	/**
	 * 
	 * Creates a OB Message Context from an existing IBMessageContext, 
	 * swapping the from and to participants.
	 * 
	 * @param ibMsgContext the IBMessageContext from which a transitory OBMessageContext will be created
	 * @param messageData the MessageData wrapping the object referred to by the new transitory message
	 */
	public OBMessageContext(IBMessageContext ibMsgContext, Object messageData) {
		super(ibMsgContext,messageData, OBMessageContext.class.getName(),2);
		// The participants are swapped, so the partner that sent the inbound message becomes the
		// recipient of this outbound one.
		setFromPartner(ibMsgContext.getToParticipant());
		setToPartner(ibMsgContext.getFromParticipant());
	}
	

	/**
	 * Creates a OB Message Context from an existing OBMessageContext, 
	 * copying the from and to participants.
	 * 
	 * @param obMsgContext the OBMessageContext from which a transitory OBMessageContext will be created
	 * @param messageData the MessageData wrapping the object referred to by the new transitory message
	 */
	public OBMessageContext(OBMessageContext obMsgContext, Object messageData) {
		super(obMsgContext,messageData, OBMessageContext.class.getName(),2);
		// The participants are copied unchanged from the source outbound context.
		setFromPartner(obMsgContext.getFromParticipant());
		setToPartner(obMsgContext.getToParticipant());
	}
	/**
	 * Creates a Business Message object.
	 */
	@Override
	protected BusinessMessage createBusinessMsg(Object messageData) {
		// Passes MessageData through as it is and wraps any other payload, so a message is never
		// wrapped twice.
		return new BusinessMessage(messageData instanceof MessageData 
				?(MessageData)messageData:new MessageData(messageData));
	}
	
	@Override
	public Transport getRuntimeTransport() {
		return this.mTransport;
	}

	/**
	 * Sets the transport mechanism used to transport the message.
	 * 
	 * @param transport
	 *            The transport mechanism used to transport the message.
	 */
	public void setTransport(BoTransport transport) {
		mTransport = transport;	
	}

	/**
	 * Retrieves the transport mechanism used to transport the message.
	 * 
	 * @return The transport mechanism used to transport the message.
	 */
	public BoTransport getTransport() {
		return mTransport;
	}
	@Override
	protected String inferOperationID() {
		String opID = null;
		// FILE transports carry no map payload and supply their own operation ID. Every other
		// transport must carry a HashMap, or the cast throws ClassCastException.
		if (mTransport.getType().equals("FILE")) {
		    opID = ((FILETransport)mTransport).inferOperationID();
		}
		else {
			opID = (String) ((HashMap) mTransport.getMessage()
					.getMessage()).get("operationID");
			// When the map has no "operationID" entry, the ID falls back to "BC/1.0/Notify".
			if (opID==null)
			   opID = "BC/1.0/Notify";
		}
		return opID;
	}
	/**
	 * FILE transports report the file name. Anything else, including a null transport, falls back
	 * to the business message's reference.
	 */
	public String getFileName(){
		Transport tr=getTransport();
		if(tr !=null && tr.getType().equals("FILE")){
			FILETransport sourceTr=(FILETransport)tr;
			return sourceTr.getFileName();
		}
		else{
			return getBusinessMsg().getMessage().getMsgReference();
		}
	}
	
	protected String inferDocumentID() {
		String docID = null;
		// FILE transports always yield a null document ID. Others use the map's "transactionID"
		// entry, or a freshly generated UUID when that entry is absent.
		if (!mTransport.getType().equals("FILE")) {
			docID = (String) ((HashMap) mTransport.getMessage()
					.getMessage()).get("transactionID");
			if (docID==null)
				docID = UUIDHexGenerator.newUUID();
		}
		return docID;
	}
	protected String inferClosureID() {
		String closure = null;
		// FILE transports always yield a null closure ID, and so does a map without a "closure"
		// entry.
		if (!mTransport.getType().equals("FILE"))
			closure = (String) ((HashMap) mTransport.getMessage()
					.getMessage()).get("closure");
		return closure;
	}


	protected String inferParentID() {
		String parentID = null;
		// The parent ID comes from the map's "originalMessage" entry. It is null for FILE
		// transports or when the entry is absent.
		if (!mTransport.getType().equals("FILE")){
			parentID = (String) ((HashMap) mTransport.getMessage()
					.getMessage()).get("originalMessage");
		}
		return parentID;
	}

protected String inferSchedulerAction() {
	String schedulerAction = null;
		if (!mTransport.getType().equals("FILE")){
			schedulerAction = (String) ((HashMap) mTransport.getMessage()
					.getMessage()).get("schedulerAction");
		}
		// Both branches return the same value. A missing "schedulerAction" entry or a FILE
		// transport gives null.
		if(schedulerAction != null)
			return schedulerAction;
		return null;
	}

	public String getParentID() {
		return this.mParentID;
	}

	public String getSchedulerAction() {
		return this.mSchedulerAction;
	}
	
	public String getClosureID() {
		return this.mClosureID;
	}
	
	public final String getDMZClosure() {
	// Delegates to the transaction context, which must be set before this is called.
	return mTransactionContext.getDMZClosure();
	}

	/**
	 * Set the message type for the outbound message
	 * 
	 * @param msgtype
	 *            the message type for the outbound message
	 */
	public void setMessageType(String msgtype) {
		mOBMessageType = msgtype;
	}

	/**
	 * Get the message type for the outbound message
	 * 
	 * @return the message type for the outbound message
	 */
	public String getMessageType() {
		return mOBMessageType;
	}

	/**
	 * Set the URL for the outbound message
	 * 
	 * @param url
	 *            the URL to which the message is targetted
	 */
	public void setOBUrl(String url) {
		mOBUrl = url;
	}

	/**
	 * Get the URL for the outbound message
	 * 
	 * @return the URL to which the message is targetted
	 */
	public String getOBUrl() {
		return mOBUrl;
	}

	public String getMimeSubject() {
		// Always returns null for outbound contexts.
		return null;
	}

	public void setDestTransport(TransportConfigWrapper trInfo) {
		mOBTransportInfo = trInfo;
	}

	public TransportConfigWrapper getDestTransport() {
		return mOBTransportInfo;
	}

	public void setMimeMessageID(String msgId) {
		mMimeMessageID = msgId;
	}

	public String getMimeMessageID() {
		return mMimeMessageID;
	}

	public String getReceiptRequest() {
		return mReceiptRequest;
	}

	public void setReceiptRequest(String req) {
		mReceiptRequest = req;
	}

	public long getReceiptTimeout() {
		return mReceiptTimeout;
	}

	public void setReceiptTimeout(long t) {
		mReceiptTimeout = t;
	}

	public String getReceiptMicValue() {
		return mReceiptMicValue;
	}

	public void setReceiptMicValue(String micVal) {
		mReceiptMicValue = micVal;
	}

	public String getMDNReceipt() {
		return mMDNReceipt;
	}

	public void setMDNReceipt(String receipt) {
		mMDNReceipt = receipt;
	}

	public String getMDNTransport() {
		return mMDNTransport;
	}

	public void setMDNTransport(String transport) {
		mMDNTransport = transport;
	}

	public String getMDNSigned() {
		return mMDNSigned;
	}

	public void setMDNSigned(String signed) {
		mMDNSigned = signed;
	}

	public String getMDNType() {
		return mMDNType;
	}

	public void setMDNType(String type) {
		mMDNType = type;
	}

	public String getMDNResponseFile() {
		return mMDNResponseFile;
	}

	public void setMDNResponseFile(String filename) {
		mMDNResponseFile = filename;
	}

	public boolean getMDNErrorResponse() {
		return mMDNErrorResponse;
	}

	public void setMDNErrorResponse(boolean err) {
		mMDNErrorResponse = err;
	}

	public boolean getMDNPackaged() {
		return mMDNPackaged;
	}

	public void setMDNPackaged(boolean pkg) {
		mMDNPackaged = pkg;
	}

	public boolean isMDNSyncResponse() {
		return mMDNSyncResponse;
	}

	/**
	 * Despite its name, this is the setter for the flag read by isMDNSyncResponse().
	 */
	public void isMDNSyncResponse(boolean rsp) {
		mMDNSyncResponse = rsp;
	}

	public String getHibernationId() {
		return mHiberId;
	}

	public void setHibernationId(String id) {
		mHiberId = id;
	}

	public Long getHibernationTimeout() {
		return mHiberTimeout;
	}

	public void setHibernationTimeout(Long t) {
		mHiberTimeout = t;
	}
	
	public void setSyncReply(SyncReply syncReply){
		// Intentionally does nothing for outbound contexts
	}
	
	/**
	 * Cleans up the transport of this MC and resets its state.
	 */
	@Override
	public void cleanup(){
			// The transport is cleaned and dropped before the base state is reset. Calling cleanup
			// again skips the transport step, and getRuntimeTransport() returns null from then on.
			if(mTransport!=null){
				mTransport.cleanup();
				mTransport = null;
			}
			super.cleanup();
	}
}
