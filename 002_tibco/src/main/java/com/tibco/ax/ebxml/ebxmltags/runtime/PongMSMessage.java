/*
 * Builds the Pong reply to an ebXML ping. The constructor only stores the context and sets the
 * business message subject. messageSpecificInit creates a new message that refers to the request's
 * message ID, carries the ebXML service and the Pong action, and uses the transaction's
 * hibernation ID as its own ID.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.Service;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.fw.runtime.impl.MessageContext;

import java.io.OutputStream;

public class PongMSMessage extends ResponseMSMessage {

	public PongMSMessage(MessageContext messageContext)
			throws EBXMLBuildException {
		m_MessageContext = messageContext;
		messageContext.getBusinessMsg().getMessage().setSubject(getMessageType());
	}

	public PongMSMessage(EBXMLMSMessage message) {
		super(message);
	}

	protected void messageSpecificInit() throws EBXMLBuildException {
		// A new message object is created on each call, so header values from an earlier call are
		// not kept.
		message = new EBXMLMSMessageImpl(m_MessageContext);
		message.setMessageType(getMessageType());

		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();

		message.getMessageHeader().getMessageData().setRefToMessageId(
				trx.getRequestMessageID());

		Service service = new Service();
		service.setValue("urn:oasis:names:tc:ebxml-msg:service");
		message.getMessageHeader().setService(service);
		message.getMessageHeader().setAction("Pong");

		EBXMLTransactionContext trContext = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();

		message.getMessageHeader().getMessageData().setMessageId(
				trContext.getHibernationID());
	}

	public void packageMessage(OutputStream ostream) throws EBXMLBuildException {
		// init runs on every packaging call, not only the first.
		init();
		super.packageMessage(ostream);
	}

	public String getMessageType() {
		// The message type stays Response even though the action is Pong.
		return "Response";
	}

}
