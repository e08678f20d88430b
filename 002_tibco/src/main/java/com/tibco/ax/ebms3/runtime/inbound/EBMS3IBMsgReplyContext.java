/*
 * Builds the reply context for an inbound ebMS3 message and fixes its message ID, which also
 * becomes the reply closure. Each constructor first lets the superclass set up from the message
 * data or sync reply. It then takes the ID from the ebMS header of a DefaultMessage when present.
 * The first constructor falls back to the hibernation ID of the current EBMS3 transaction context,
 * and the ID of a duplicated inbound context wins over both. The message's subject becomes a
 * numeric type code, and the inbound context's OB additional data is copied into this context's
 * business message. Retry, signed and encrypted flags, payload info and message properties are
 * held for later readers.
 */
package com.tibco.ax.ebms3.runtime.inbound;

import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebxml.ebxmltags.runtime.DefaultMessage;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;

import java.util.HashMap;

/**
 * Adds ebMS3 reply state on top of the framework's inbound reply context and takes in the
 * constants of EBMS3Constants.
 */
public class EBMS3IBMsgReplyContext extends IBMsgReplyContext implements
		EBMS3Constants {

	private static final long serialVersionUID = 456884586012808451L;

	/**
	 * Starts false in every constructor and changes only through setRetry.
	 */
	private boolean retry;

	/**
	 * Subject code set once by the first constructor and left at 0 by the others: MshAck 1,
	 * Receipt 2, Response 3, Error 4, Exception 6, anything else or null 0.
	 */
	private int msgType;

	public boolean signed;

	public boolean encrypted;

	private HashMap payloadInfo;

	private HashMap msgProps;

	public EBMS3IBMsgReplyContext(MessageData messageData,
			IBMessageContext ibMsgContext) {
		super(messageData, ibMsgContext);

		// For a message that is not a DefaultMessage, the ID set by the superclass stays in place.
		if (messageData.getMessage() instanceof DefaultMessage) {
			DefaultMessage msg = (DefaultMessage) messageData.getMessage();

			if (msg.getMessage() != null
					&& msg.getMessage().getMessageHeader() != null) {
				mMessageID = msg.getMessage().getMessageHeader()
						.getMessageData().getMessageId();
			} else {
				// The cast assumes the inbound context holds an EBMS3TransactionContext; any other
				// type throws ClassCastException.
				EBMS3TransactionContext trContext = (EBMS3TransactionContext) ibMsgContext
						.getCurrentTransactionContext();
				mMessageID = trContext.getHibernationID();
			}
		}

		// This runs after the header lookup, so a duplicated message keeps its current ID even
		// when the header carries one.
		if ((ibMsgContext instanceof EBMS3IBMsgContext)
				&& ((EBMS3IBMsgContext) ibMsgContext).isDuplicated()) {
			mMessageID = ((EBMS3IBMsgContext) ibMsgContext).getCurrentMessageID();
		}
		// Set after every ID override, so the closure matches the final ID.
		mReplyClosure = mMessageID;
		this.retry = false;

		String subject = messageData.getSubject();
		// String constants go first in equals, so a null subject gives code 0 instead of throwing.
		if ("MshAck".equals(subject)) {
			this.msgType = 1;
		} else if ("Receipt".equals(subject))
			this.msgType = 2;
		else if ("Error".equals(subject)) {
			this.msgType = 4;
		} else if ("Response".equals(subject)) {
			this.msgType = 3;
		} else if ("Exception".equals(subject)) {
			this.msgType = 6;
		} else
			this.msgType = 0;

		setMessageType(ibMsgContext.getTransport().getType());
		this.getBusinessMsg().setOBAdditionalMsgData(ibMsgContext.getBusinessMsg().getOBAdditionalMsgData());


	}

    public EBMS3IBMsgReplyContext(SyncReply syncReply, IBMessageContext ibMsgContext) {
        super(syncReply, ibMsgContext);

        // With no DefaultMessage reply, or no header, the superclass ID is kept.
        if (syncReply != null
                && syncReply.getReplyMsg().getMessage() instanceof DefaultMessage) {
            DefaultMessage msg = (DefaultMessage) syncReply.getReplyMsg().getMessage();

            if (msg.getMessage() != null
                    && msg.getMessage().getMessageHeader() != null) {
                mMessageID = msg.getMessage().getMessageHeader().getMessageData().getMessageId();
            }
        }

        this.mSyncReply  = syncReply;
        mReplyClosure = mMessageID;
        this.retry = false;


        // Unlike the first constructor, this one also records the inbound transport type in
        // mInboundTransportType.
        this.mInboundTransportType = ibMsgContext.getTransport().getType();
        setMessageType(ibMsgContext.getTransport().getType());
        // copy OB additional message data into reply context
        this.getBusinessMsg().setOBAdditionalMsgData(ibMsgContext.getBusinessMsg().getOBAdditionalMsgData());


    }
	
    /**
     * Takes the message ID only from the superclass, sets no message type, and copies no OB
     * additional data.
     */
    public EBMS3IBMsgReplyContext(SyncReply syncReply, String protocolName) {
        super(syncReply, protocolName);

        this.mSyncReply  = syncReply;
        mReplyClosure = mMessageID;
        this.retry = false;
    }

	/**
	 * Replaces the inbound context given to the constructor. The message ID and closure already
	 * derived from it are not recomputed.
	 */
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

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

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
