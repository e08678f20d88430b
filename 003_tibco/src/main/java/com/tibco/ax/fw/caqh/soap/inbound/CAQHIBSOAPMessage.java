package com.tibco.ax.fw.caqh.soap.inbound;

import com.tibco.ax.fw.caqh.soap.ICAQHSOAPRequestObject;
import com.tibco.ax.fw.ediint.inbound.HTTPIBMimeMessage;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.BCTrace;

/**
 * HTTP CAQH SOAP message. The envelope is parsed by its SOAP processor; this wrapper lets the
 * inbound HTTP handler code treat it like a received MIME message.
 */
public class CAQHIBSOAPMessage extends HTTPIBMimeMessage
{
	transient MessageContext mMessageContext;
	transient CORE2AbstractSOAPProcessor mProcessor;
	transient ICAQHSOAPRequestObject mCAQHMessage;

	/**
	 * processor is null when the envelope could not be parsed or is no CAQH CORE envelope;
	 * initMessage then fails.
	 */
	public CAQHIBSOAPMessage(Object inboundMsg, String msgType, String docId, MessageContext context,
			CORE2AbstractSOAPProcessor processor) {
		super(inboundMsg, msgType, docId);
		mMessageContext = context;
		mProcessor = processor;
	}

	public void initMessage(IEDIINTLog logger, BCTrace trace, IMDNStore store)
		throws Exception {

		setLogger(logger);
		setTracer(trace);
		initMessage();
	}

	public void initMessage()
		throws Exception {
		if (mInitialized)
			return;

		if (mProcessor == null || mProcessor.getRequestObject() == null)
			throw new Exception("The CAQH SOAP message is not a CAQH CORE envelope or could not be parsed.");

		mCAQHMessage = mProcessor.getRequestObject();
		mPayloadContent = mRequestRawMessage;
		mInitialized = true;
		mMessageProcessed = true;
	}

	public String getStatusCode() {
		return "";
	}

	public String getStatusMessage() {
		return "";
	}

	public ICAQHSOAPRequestObject getCAQHMessage(){
		return mCAQHMessage;
	}
}
