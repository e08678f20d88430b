/*
 * Builds an outbound CAQH SOAP message on top of the inherited HTTP outbound MIME message.
 * Initialization records the message type once, with later calls ignored. packageMessageToSOAPData
 * copies the business message's content type into the MIME headers, then either MIME-encodes the
 * stream and prepares output for the receiving participant, or, when a response was already sent,
 * keeps the stream's string form as the payload. encodeMessage passes the outbound data, headers
 * and mail server settings from the config to MimeEncoder, and writes the encoded result into a
 * buffered payload stream.
 */
package com.tibco.ax.fw.caqh.soap.outbound;

import com.tibco.ax.fw.caqh.mime.outbound.CAQHConfigInfo;
import com.tibco.ax.fw.ediint.ErrorObject;
import com.tibco.ax.fw.ediint.MimeEncoder;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.ediint.outbound.HTTPOBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.ediint.util.MimeStreamUtil;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;

import java.util.HashMap;

import javax.mail.internet.MimeMessage;

public class CAQHOBSOAPMessage extends HTTPOBMimeMessage {
	/**
	 * Supplies the business message content type and the receiving participant name when
	 * packaging.
	 */
	MessageContext mMessageContext;

	public CAQHOBSOAPMessage(MessageContext msgContext,
			CAQHConfigInfo configInfo, Object outboundStreamOrDocument) {
		super(configInfo, outboundStreamOrDocument, null);
		mMessageContext = msgContext;

	}

	/**
	 * Installs the logger and tracer before running the one-argument initialization.
	 */
	public void initMessage(IEDIINTLog logger, BCTrace tracer,
			IMDNStore mdnStore, String inormType) throws Exception {
		this.setLogger(logger);
		this.setTracer(tracer);
		this.initMessage(inormType);
	}

	public void initMessage(String inormType) throws Exception {
		// Only the first call sets the type; later calls return without changing it.
		if (mInitialized) {
			return;
		}

		mMessageType = inormType;
		mInitialized = true;
	}

	public void packageMessageToSOAPData(BufferedFileInputStream bis,
			boolean responseSent) throws EDIINTException {
		String cType = mMessageContext.getBusinessMsg().getMessage()
				.getContentType();

		// Overwrites any earlier Content-Type entry so the encoder uses the business message's
		// type.
		mMimeHeaders.put("Content-Type", cType);
		// When a response has already been sent, no encoding happens; the stream's string form
		// becomes both the outbound message and the payload.
		if (!responseSent) {
			mOBMessage = bis;
			encodeMessage();
			prepareOutput(mMessageContext.getToParticipantName());
		} else {
			mOBMessage = bis.toString();
			mMimePayload = mOBMessage.toString();
		}

		// Set on both paths.
		mMessagePackaged = true;

	}

	protected void encodeMessage() throws EDIINTException {
		MimeMessage mmsg = null;
		try {
			String serverName = mConfigInfo.getEmailServerName();
			String proxyUser = mConfigInfo.getSMTPUserName();
			String proxyPwd = mConfigInfo.getSMTPUserPassword();

			HashMap results = MimeEncoder.sEncode(mOBMessage, mMimeHeaders,
					serverName, proxyUser, proxyPwd);
			// MimeEncoder returns a map whose "encoded-message" entry holds the MIME message and
			// whose "encoded-message-id" entry holds its id.
			mmsg = (MimeMessage) results
					.get("encoded-message");

			mMimeMessageId = (String) results.get("encoded-message-id");
			// Removed before writeTo below, so this header is kept out of the written payload.
			mmsg.removeHeader("encoded-message-id");

			this.mContentTypeEncoding = mmsg.getEncoding();

			// The whole MIME message is written to a buffered output stream, which is then
			// reopened as the payload input stream.
			BufferedFileOutputStream os = new BufferedFileOutputStream();
			mmsg.writeTo(os);
			mMimePayload = new BufferedFileInputStream(os);

		} catch (Exception e) {
			// Any failure becomes an ERROR_MIME_ENCODING error with code 630; it is stored in
			// mLastException and then thrown.
			String errMsg = "Failure to encode MIME message";
			String exMsg = errMsg + " " + e.getMessage();
			mLastException = ErrorObject.createException(exMsg, errMsg,
					"ERROR_MIME_ENCODING",
					"630", true);
			throw mLastException;
		} finally {
			// Runs after success or failure to release the encoded content; cleanup errors are
			// swallowed so they cannot replace the result or the original exception.
			if (mmsg != null) {
				try {
					Object content = mmsg.getContent();
					if (content != null) {
						MimeStreamUtil.sCleanupObject(content);
					}

					// set content to null
					mmsg.setContent(null, mmsg.getContentType());
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Returns the live header map, so changes by the caller affect later encoding.
	 */
	public HashMap getMimeHeaders() {
		return this.mMimeHeaders;
	}

}
