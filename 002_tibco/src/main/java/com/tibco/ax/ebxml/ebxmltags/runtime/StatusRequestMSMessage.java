/*
 * Builds an ebXML status request asking about an earlier message. init takes the business message
 * body; when that body is a HashMap, its "request" entry is used as the referenced message ID in a
 * version 2.0 StatusRequest element. Unlike the parent, no Manifest or MessageOrder is added. On
 * the inbound side, the referenced ID becomes the context payload.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.StatusRequest;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.fw.runtime.impl.MessageContext;

import java.util.HashMap;

public class StatusRequestMSMessage extends RequestMSMessage {

	public StatusRequestMSMessage(MessageContext messageContext)
			throws EBXMLBuildException {
		super(messageContext);
	}

	@Override
	protected void init() throws EBXMLBuildException {
		Object msg = m_MessageContext.getBusinessMsg().getMessage()
				.getMessage();

		// A body that is not a HashMap adds no StatusRequest; only the extension element is set.
		if (msg instanceof HashMap) {
			HashMap ebStatusRequestMap = (HashMap) msg;
			String request = (String) ebStatusRequestMap.get("request");

			// A missing or empty "request" entry aborts the build with an exception carrying empty
			// text.
			if (request != null && request.length() > 0) {
				StatusRequest statusRequest = new StatusRequest();
				message.setStatusRequest(statusRequest);
				statusRequest.setRefToMessageId(request);
				statusRequest.setVersion("2.0");

			} else {
				throw new EBXMLBuildException("");
			}

		}

		// add extension element
		setExtensionElement();
	}

	public StatusRequestMSMessage(EBXMLMSMessage message) {
		super(message);
	}

	@Override
	public String getMessageType() {
		return "Request";
	}

	@Override
	public void setValuesToMessageContext(EBXMLInboundMsgInterface mc) {
		super.setValuesToMessageContext(mc);
		// The referenced message ID becomes the payload, so inbound messages are expected to
		// contain a StatusRequest.
		mc.setPayload(getMessage().getStatusRequest().getRefToMessageId());
	}
}
