package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;

import java.io.Serializable;

/**
 * This class encapsulates the context information when it related to sending a Reply from a
 * Workflow If the Reply is related to a new Outbound message, a new context is created This could
 * occur when the workflow reads it but does not want to send immediately. It might store it and set
 * up a Waiting event, sending it out at a later point during an Alarm event
 */

public class IBMsgReplyContext extends OBMessageContext implements Serializable {

	static final long	    serialVersionUID	= 4065894522199365564L;

	protected IBMessageContext	mIBMsgContext;

	protected String	    mReplyClosure;

	protected SyncReply		mSyncReply;

	protected boolean		isDummy			= false;

	protected String 		mOBMessageType;
	
	protected String 		mOBUrl;
	
	/**
	 * Constructor when Reply message is present.
	 * 
	 * @param messageData the reply message
	 * 
	 * @param ibMsgContext the inbound context being replied to
	 * 
	 */
	public IBMsgReplyContext(MessageData messageData, IBMessageContext ibMsgContext) {
		super(ibMsgContext, messageData);
		mIBMsgContext = ibMsgContext;
		// The reply closure is this reply's own message ID as set by the superclass constructor.
		mReplyClosure = mMessageID;
	}

	/**
	 * Constructor for a synchronous reply.
	 * 
	 * @param syncReply the synchronous reply
	 * 
	 * @param ibMsgContext the inbound context being replied to
	 * 
	 */
	public IBMsgReplyContext(SyncReply syncReply, IBMessageContext ibMsgContext) {
		// ibMsgContext must not yet be cleaned up, since cleanup nulls its transport and
		// getTransport().getType() below would then fail.
		super(ibMsgContext, syncReply);
		mSyncReply = syncReply;
		mIBMsgContext = ibMsgContext;
		mReplyClosure = mMessageID;
		// Only this constructor records the inbound transport type; the others leave it null.
		mInboundTransportType = ibMsgContext.getTransport().getType();
	}

	//The protocol name needs to passed in when there is not an ib context (session events)
	public IBMsgReplyContext(SyncReply syncReply, String protocolName) {
		// Session events have no inbound context, so getInboundContext returns null and the
		// message comes from the synchronous reply.
		super(protocolName, syncReply.getReplyMsg(), null);
		mSyncReply = syncReply;
		mIBMsgContext = null;
		mReplyClosure = mMessageID;
	}
	
	/**
	 * Get the IBContext
	 * 
	 * @return Returns the mIBMsgContext.
	 */
	public IBMessageContext getInboundContext() {
		return mIBMsgContext;
	}

	/**
	 * Get the Closure link
	 * 
	 * @return Returns the mReplyClosure.
	 */
	public String getReplyClosure() {
		return mReplyClosure;
	}

	public void setMessageType(String msgtype){
		mOBMessageType = msgtype;
	}
	
	public String getMessageType(){
		return mOBMessageType;
	}
	
	public void setOBUrl(String url){
		mOBUrl = url;
	}
	
	public String getOBUrl(){
		return mOBUrl;
	}
	
	protected String mInboundTransportType;
	
	
	public String getReplyStatusCode() {
		// Both status getters return null for a reply built from MessageData, which has no
		// SyncReply.
		return  mSyncReply != null? mSyncReply.getStatusCode():null;
	}
	
	public String getReplyStatusMsg() {
		return mSyncReply != null? mSyncReply.getStatusMsg():null;
	}
	
	/**
	 * boolean field.set by getter/setter
	 * false --> Unpackage RNIF
	 * true -->Sending as HTTP/MIME. Packaged. No need to unpackage RNIF
	 */
	protected boolean mPackaged = false;
	
	/**
	 * Despite its name, this overload is the setter for mPackaged.
	 */
	public void isPackaged(boolean bval){
		mPackaged = bval;
	}
	
	public boolean isPackaged(){
		return mPackaged;
	}
	
	/**
	 * Set a flag if it is a fake IBMsgReplyContext
	 * 
	 * @param dummy
	 */
	public void setDummy(boolean dummy) {
	    isDummy = dummy;
	}


	/**
	 * Get the flag if is a fake IBMsgReplyContext
	 * 
	 * @return true if this is a fake IBMsgReplyContext
	 */
	public boolean isDummy() {
	    return isDummy;
	}
	
	public SyncReply getSyncReply() {
          // Null when the reply was built from MessageData.
          return mSyncReply;
	}
	
	protected String mHibernationID;
	
	public String getHibernationID() {
	    return mHibernationID;
	}
	
	public void setHibernationID(String key) {
	    mHibernationID = key;
	}


	public String getInboundTransportType() {
	    return mInboundTransportType;
	}
}
