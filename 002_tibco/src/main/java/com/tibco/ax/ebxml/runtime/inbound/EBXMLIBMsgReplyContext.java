package com.tibco.ax.ebxml.runtime.inbound;

import com.tibco.ax.ebxml.ebxmltags.runtime.DefaultMessage;
import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;

/**
 * Context of the reply the business side sends back for an inbound ebXML message: the kind of
 * reply, taken from the subject of the message data, and whether it is a retry.
 */
public class EBXMLIBMsgReplyContext extends IBMsgReplyContext implements EBXMLConstants {

	private static final long serialVersionUID = 1L;

	private boolean retry;

	private int msgType;

	public EBXMLIBMsgReplyContext(MessageData messageData, IBMessageContext ibMsgContext) {
		super(messageData, ibMsgContext);

		if (messageData.getMessage() instanceof DefaultMessage) {
			DefaultMessage msg = (DefaultMessage) messageData.getMessage();

			if (msg.getMessage() != null && msg.getMessage().getMessageHeader() != null) {
				mMessageID = msg.getMessage().getMessageHeader().getMessageData().getMessageId();
			} else {
				EBXMLTransactionContext trContext = (EBXMLTransactionContext) ibMsgContext
						.getCurrentTransactionContext();
				mMessageID = trContext.getHibernationID();
			}
		}

		// A duplicate is answered under the id of the message it repeats.
		if ((ibMsgContext instanceof EBXMLIBMsgContext) && ((EBXMLIBMsgContext) ibMsgContext).isDuplicated()) {
			mMessageID = ((EBXMLIBMsgContext) ibMsgContext).getCurrentMessageID();
		}
		mReplyClosure = mMessageID;
		this.retry = false;

		// The same numbering as the inbound message types: 0 request, 1 MshAck, 2 receipt,
		// 3 response, 4 error, 6 exception.
		String subject = messageData.getSubject();
		if (MSGTYPE_MSHACK.equals(subject)) {
			this.msgType = 1;
		} else if (MSGTYPE_RECEIPT.equals(subject)) {
			this.msgType = 2;
		} else if (MSGTYPE_ERROR.equals(subject)) {
			this.msgType = 4;
		} else if (MSGTYPE_RESPONSE.equals(subject)) {
			this.msgType = 3;
		} else if (MSGTYPE_EXCEPTION.equals(subject)) {
			this.msgType = 6;
		} else {
			this.msgType = 0;
		}

		setMessageType(ibMsgContext.getTransport().getType());
		this.getBusinessMsg().setOBAdditionalMsgData(ibMsgContext.getBusinessMsg().getOBAdditionalMsgData());
	}

	public void setInMsgContext(IBMessageContext ibMsgContext) {
		mIBMsgContext = ibMsgContext;
	}

	public boolean isRetry() {
		return retry;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	public int getMsgType() {
		return msgType;
	}
}
