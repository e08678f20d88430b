package com.tibco.ax.ebxml.runtime.inbound;

import com.tibco.ax.ebxml.mime.EBXMLMimeReader;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.fw.ediint.inbound.IBMimeMessage;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.security.Identity;

import java.io.IOException;
import java.util.HashMap;

import javax.mail.MessagingException;

public class EBXMLIBMimeMessage extends IBMimeMessage {
	
	public EBXMLIBMimeMessage(Object aInboundMsg, String aAttachmentType, String aId) {
		super(aInboundMsg, aAttachmentType, aId);
	}

	/**
	 * Convenience method to initialized the object.
	 * 
	 * @param aTrace
	 *            the trace object to be used...
	 */
	public void initMessage(BCTrace aTrace) {
		mTrace = aTrace;
	}

	/**
	 * Parse the Mime Message.
	 */
	public void processMessage() throws MessagingException, IOException {
		// Requires the raw message to be set and initMessage to have supplied the trace. Without a
		// Message-Id header, a generated RFC 2822 ID is used.
		mRequestParsedMessage = EBXMLMimeReader.parseMIMEMessage(
				mRequestRawMessage, mTrace);
		mMimeMessageId = (String) mRequestParsedMessage
				.get("Message-Id");
		if (mMimeMessageId == null) {
			mMimeMessageId = BCMimeMessage.getRFC2822MsgID();
		}
		// The header container may be a map or another object, and getHeaderContainerXML handles
		// both.
		mContent = mRequestParsedMessage.get("header_container");
	}

	/**
	 * Returns the header container XML in string format.
	 * @return String
	 */
	public String getHeaderContainerXML() {
		// For a map, the "Content" entry is used. processMessage must run first, or mContent is
		// not yet set.
		if (mContent instanceof HashMap)
			return ((HashMap) mContent).get("Content").toString().trim();
		else
			return mContent.toString().trim();
	}

	/**
	 * Set the attachments list that comes in mime payload.
	 * 
	 * @param inboundMsg
	 *            inbound message context
	 * @param aTPName -
	 *            name of the trading partner that we received message from
	 * @param aIdent -
	 *            Identity passed to the attachment parser
	 * @param isFileRef -
	 *            whether attachments are kept as file references
	 */
	public void setAttachmentList(EBXMLInboundMsgInterface inboundMsg,
			String aTPName, Identity aIdent, boolean isFileRef) {
		// Attachments are parsed from the map built by processMessage, so that must run first. The
		// shared temp directory is passed as the base directory.
		String basedir = PropertyUtil.sGetBCSharedTempDir();
		mAttachmentList = EBXMLMimeReader.sGetParsedAttachments(
				inboundMsg, aIdent, mRequestParsedMessage, aTPName, basedir,
				mDocumentId, isFileRef, mTrace);
	}
	
	/**
	 * Returns the internal map itself.
	 */
	public HashMap getRequestParsedMessage(){
		return mRequestParsedMessage;
	}
}
