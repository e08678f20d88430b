/*
 * Builds an ebXML status response about an earlier message and reads one back. The constructor
 * only records the status, the timestamp in milliseconds and the referenced ID, and sets the
 * business message subject. Building waits until packageMessage calls init, which runs the
 * overridden messageSpecificInit and then the parent's remaining init steps. That hook creates a
 * fresh message whose ID is the transaction's hibernation ID and adds a version 2.0
 * StatusResponse. setValuesToMessageContext copies the StatusResponse fields back into an inbound
 * context.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.MessageStatusType;
import com.tibco.ax.ebxml.ebxmltags.StatusResponse;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.fw.runtime.impl.MessageContext;

import java.io.OutputStream;
import java.util.Date;

public class StatusResponseMSMessage extends ResponseMSMessage {

	private String mStatus, mRefMessageId;

	/**
	 * Milliseconds since the epoch, turned into a Date for the timestamp.
	 */
	private long mTs;

	public StatusResponseMSMessage(MessageContext messageContext,
			String status, long ts, String refMessageId)
			throws EBXMLBuildException {
		// the message itself is built later, in packageMessage()
		m_MessageContext = messageContext;

		// Sets the subject to "Response" through getMessageType.
		messageContext.getBusinessMsg().getMessage().setSubject(getMessageType());
		mStatus = status;
		mTs = ts;
		mRefMessageId = refMessageId;
	}

	@Override
	protected void messageSpecificInit() throws EBXMLBuildException {
		// A new message object is created on every call, so each packageMessage rebuilds it from
		// scratch.
		message = new EBXMLMSMessageImpl(m_MessageContext);
		message.setMessageType(getMessageType());

		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();
		// set refToMessageID to the MessageHeader
		message.getMessageHeader().getMessageData().setRefToMessageId(
				trx.getRequestMessageID());
		// use the hibernation ID as the message ID
		message.getMessageHeader().getMessageData().setMessageId(
				trx.getHibernationID());

		StatusResponse statusResponse = new StatusResponse();
		statusResponse.setRefToMessageId(mRefMessageId);

		MessageStatusType messageStatusType = MessageStatusType.fromValue(mStatus);

		statusResponse.setMessageStatus(messageStatusType);

		// Timestamp is only set for status values other than Not Recognized and
		// Unauthorized
		if (!(messageStatusType == MessageStatusType.NOT_RECOGNIZED || messageStatusType == MessageStatusType.UN_AUTHORIZED)) {
			statusResponse.setTimestamp(EBXMLMessagesUtil.getCurentTime(new Date(
					mTs)));
		}

		statusResponse.setVersion("2.0");
		message.setStatusResponse(statusResponse);
	}

	public StatusResponseMSMessage(EBXMLMSMessage message) {
		super(message);
	}

	@Override
	public String getMessageType() {
		return "Response";
	}

	@Override
	public void packageMessage(OutputStream ostream)
			throws EBXMLBuildException {
		// init must come before packaging, since the message only exists after messageSpecificInit
		// has run.
		init();

		super.packageMessage(ostream);
	}

	@Override
	public void setValuesToMessageContext(EBXMLInboundMsgInterface mc) {
		super.setValuesToMessageContext(mc);

		StatusResponse statusResponse = message.getStatusResponse();
		if (statusResponse == null) {
			// Inbound messages of this type are required to carry a StatusResponse.
			throw new InternalErrorException(
					"statusResponse can't be null in this message");
		} else {
			mc.setStatusResponseRefMessageId(statusResponse
					.getRefToMessageId());
			// The timestamp is converted to epoch milliseconds, or 0L when absent.
			mc
					.setStatusResponseTS(statusResponse.getTimestamp() != null ? statusResponse
							.getTimestamp().toGregorianCalendar().getTime()
							.getTime()
							: 0L);
			mc.setStatusResponseStatus(statusResponse.getMessageStatus()
					.value());
		}
	}
}
