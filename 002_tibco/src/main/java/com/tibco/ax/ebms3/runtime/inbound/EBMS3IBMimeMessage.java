/*
 * Wraps an inbound MIME message. processMessage parses the raw request through EBMS3MimeReader and
 * keeps the parsed map, SOAP content type, MIME message ID and header container. Calls must run in
 * order: initMessage sets the trace, processMessage fills the parsed state, and only then can
 * getHeaderContainerXML read the SOAP envelope or setAttachmentList build the attachments. The
 * envelope is decoded once and cached for later calls.
 */
package com.tibco.ax.ebms3.runtime.inbound;

import com.tibco.ax.ebms3.mime.EBMS3MimeReader;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.fw.ediint.inbound.IBMimeMessage;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.security.Identity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.mail.MessagingException;
import javax.mail.util.SharedByteArrayInputStream;

public class EBMS3IBMimeMessage extends IBMimeMessage  {


	/**
	 * Cached SOAP envelope text. Once it is set, getHeaderContainerXML returns it without
	 * rereading the content.
	 */
	private String mSoapEnv = null;
	private String soapContentType=null;
	public EBMS3IBMimeMessage(Object inboundMsg, String msgType, String docId) {
		super(inboundMsg, msgType, docId);		
	}
	
	public void initMessage(BCTrace trace) {
		mTrace = trace;
	}
	
	public void processMessage() throws MessagingException, IOException{
		HashMap m = EBMS3MimeReader.parseMIMEMessage(mRequestRawMessage, mTrace);
		// The reader's result map holds the parsed message under "node" and the SOAP part's
		// content type under "SOAP-Content-Type".
		mRequestParsedMessage=(HashMap)m.get("node");
		
		soapContentType=(String)m.get("SOAP-Content-Type");
		
		mMimeMessageId = (String)mRequestParsedMessage.get("Message-Id");
		// A message without a Message-Id header gets a newly generated RFC 2822 ID instead.
		if (mMimeMessageId==null) mMimeMessageId = BCMimeMessage.getRFC2822MsgID();
		mContent = mRequestParsedMessage.get("header_container");
		
	}
	
	public String getHeaderContainerXML() {
		if(mSoapEnv!=null){
			return mSoapEnv;
		}

		// The header container is either a map whose "Content" entry holds the body, a stream, or
		// some other object whose trimmed toString is used.
		if(mContent instanceof HashMap){
			Object content = ((HashMap)mContent).get("Content");
			if(content instanceof SharedByteArrayInputStream){
				SharedByteArrayInputStream sbais = (SharedByteArrayInputStream)content;	
				// first reset the input pointer
				sbais.reset();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// Copies byte by byte from the reset position to the end of the stream.
				int word = 0;
				while ( (word = sbais.read()) != -1)
					baos.write(word);

				// The bytes are decoded as UTF-8. trim() drops surrounding
				// whitespace before the envelope is cached.
				mSoapEnv = new String(baos.toByteArray(), StandardCharsets.UTF_8).trim();

				try {
					baos.close();
				} catch (IOException e) {
					// ignored
				}
			}else{
				// not a stream: use its String form
				mSoapEnv = content.toString().trim();
			}
		}else if(mContent instanceof SharedByteArrayInputStream){
			SharedByteArrayInputStream sbais = (SharedByteArrayInputStream)mContent;

			// first reset the input pointer
			sbais.reset();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int word = 0;
			while ( (word = sbais.read()) != -1)
				baos.write(word);

			mSoapEnv = new String(baos.toByteArray(), StandardCharsets.UTF_8).trim();

			try {
				baos.close();
			} catch (IOException e) {
				// ignored
			}
		}else{
			// not a stream: use its String form
			mSoapEnv = mContent.toString().trim();
		}	
		return mSoapEnv;
	}
	
	/**
	 * Make this call after processMessage() is called.
	 * @param ibMsgContext
	 */

	public void setAttachmentList(EBMS3InboundMsgInterface ibMsgContext, String tpName, Identity ident){
		// Same as the four-argument form with isFileRef false.
		setAttachmentList(ibMsgContext, tpName, ident, false);
	}
	
	/**
	 * Parses the attachments of the processed message into the attachment list.
	 * @param ibMsgContext
	 * @param isFileRef
	 */
	public void setAttachmentList(EBMS3InboundMsgInterface ibMsgContext, String tpName, Identity ident, boolean isFileRef){
		// The shared temp directory and this message's document ID are passed to the reader along
		// with the parsed message and trace.
		String basedir = PropertyUtil.sGetBCSharedTempDir();
		mAttachmentList = EBMS3MimeReader.sGetParsedAttachments(ibMsgContext, ident, mRequestParsedMessage, tpName, basedir, mDocumentId, isFileRef, mTrace);
	}
	public HashMap getRequestParsedMessage() {
		return mRequestParsedMessage;
	}	
	public String getSoapContentType() {
		return soapContentType;
	}
	
	
	
	
}
