/*
 * Outbound message context for the reply to a pulled message. It keeps the outbound context it was
 * built from and uses that message's ID as the reply closure.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;

import java.io.Serializable;

public class PulledMsgReplyContext extends OBMessageContext
	implements Serializable
{
	protected OBMessageContext mOBMsgContext;
	protected String mReplyClosure;
	
	private static final long serialVersionUID = -4158829959707470708L;
	
	public PulledMsgReplyContext(MessageData messageData, OBMessageContext obMsgContext)
	{
		super(obMsgContext,messageData);		
		mOBMsgContext = obMsgContext; 
		// mMessageID is inherited and read only after the superclass constructor has run, so the
		// closure matches the copied ID.
		mReplyClosure = mMessageID;
	}

}
