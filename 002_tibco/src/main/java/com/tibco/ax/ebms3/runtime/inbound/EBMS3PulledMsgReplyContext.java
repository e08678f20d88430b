/*
 * Builds the reply context for a pulled message and fixes its ID. The ID comes from the ebMS
 * header of a DefaultMessage, otherwise from the hibernation ID of the outbound context's EBMS3
 * transaction context. For non-DefaultMessage data, the superclass ID stays.
 */
package com.tibco.ax.ebms3.runtime.inbound;

import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebxml.ebxmltags.runtime.DefaultMessage;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.impl.PulledMsgReplyContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;

public class EBMS3PulledMsgReplyContext extends PulledMsgReplyContext implements
		EBMS3Constants {
	
	private static final long serialVersionUID = 3990962438641148316L;

	public EBMS3PulledMsgReplyContext(MessageData messageData,
			OBMessageContext obMsgContext) {
		super(messageData, obMsgContext);
		
		if(messageData.getMessage() instanceof DefaultMessage) {
			DefaultMessage msg = (DefaultMessage) messageData.getMessage();
			
			if(msg.getMessage() != null && msg.getMessage().getMessageHeader() != null) {
				mMessageID = msg.getMessage().getMessageHeader().getMessageData().getMessageId();
			} else {
				// The cast assumes the outbound context's current transaction context is an
				// EBMS3TransactionContext.
				EBMS3TransactionContext trContext = 
					(EBMS3TransactionContext) obMsgContext.getCurrentTransactionContext();
				mMessageID = trContext.getHibernationID();
			}
		} 
	}

	/**
	 * Swaps the outbound context without recomputing the message ID.
	 */
	public void setOnMsgContext(OBMessageContext obMsgContext) {
		mOBMsgContext = obMsgContext;
	}
}
