/*
 * Packages an outbound ebMS3 message as MIME, with optional attachments, and can add HTTP headers.
 * For a normal send, packageMessage runs these steps in order: set the SOAP content type and a
 * binary transfer encoding, and wrap the body with its attachments when there are any. Then add
 * the attachments, encrypted when the config asks for it. Then MIME-encode the whole message into
 * mMimePayload. Finally, for HTTP and HTTPS transports, prepend request headers. The sync response
 * path skips the HTTP step and writes only the MIME content, leaving its headers in mMimeHeaders
 * for getSyncResponseHeader. initMessage must come before packaging, since errors use mTrace and
 * prepareOutput calls equals on mMessageType.
 */
package com.tibco.ax.ebms3.runtime.outbound;

import com.tibco.ax.ebms3.mime.EBMS3HttpUtils;
import com.tibco.ax.ebms3.mime.EBMS3MimeAttachment;
import com.tibco.ax.ebms3.mime.EBMS3MimeEncoder;
import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.ebms3.runtime.exception.SoapFaultException;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.outbound.OBMimeMessage;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;

/**
 * Responsible for:<br>
 * 1. Attachment Handling<br>
 * 2. MIME Encoding<br>
 * 3. Header Creation<br>
 */
public class EBMS3OBMimeMessage extends OBMimeMessage {

	
	public EBMS3OBMimeMessage(IMIMEConfig cinfo, Object obmsg,
					List attachments) {
		super(cinfo, obmsg, attachments);
	}

	public void initMessage(BCTrace trace, String messageType) {
		this.setTracer(trace);
		this.mMessageType = messageType;
	}

	public void packageMessage(Object certObj) {
		// Compression is switched on only by the config comparison below. The sync response path
		// always passes false.
		boolean isCompress = false;

		createMimeAttachment();
		if(this.mConfigInfo.getSMTPUserName() == "true") {
			isCompress = true;
		}
		
		handleAttachments(certObj, this.mConfigInfo.encryptMessage(), isCompress);
		encodeMessage(true);
		prepareOutput();

		// Set only after every step succeeds. If a step throws, the flag stays as it was.
		this.mMessagePackaged = true;
	}
	
	/* Packages the message as a sync response. */ 
	public void packageSyncResponseMessage(Object certObject){
		createMimeAttachment();
		handleAttachments(certObject, this.mConfigInfo.encryptMessage(), false);
		encodeMessage(false);
		// Removed after encoding, so the encoder still saw it but the sync response headers do not
		// carry it.
		this.mMimeHeaders.remove("Content-Transfer-Encoding");
		this.mMessagePackaged = true;
	}


	protected void createMimeAttachment() { 
		String cteEncoding = "binary";	
		String ctype = "application/soap+xml; charset=\"UTF-8\"" ;
		
		// Without attachments, the body stays as it is and only the two headers are set.
		if (this.mOBAttachments != null && this.mOBAttachments.size() > 0) {
			
			HashMap results = EBMS3MimeAttachment.sCreate(this.mOBMessage, cteEncoding, ctype);
			
			// The wrapped content replaces the body, and its content type replaces the SOAP one in
			// the headers.
			this.mOBMessage = results.get("attachment-content");
			ctype = (String) results.get("attachment-content-type");
		}
	
		this.mMimeHeaders.put("Content-Type", ctype);
		this.mMimeHeaders.put("Content-Transfer-Encoding", cteEncoding);
	}

	protected void handleAttachments(Object certObj, boolean isEncrypt,
			boolean isCompress) {
		
		if(this.mOBAttachments != null && this.mOBAttachments.size() > 0) { 			
			ArrayList CandA = null;
			
			// When encrypting, the list is built in the order certificate, algorithm ID,
			// encryption MIME type. If any of them is missing, a Sender SOAP fault with code
			// EBMS3-173503-1 is thrown. When not encrypting, the list stays null.
			if(isEncrypt) {
				String algID = this.mConfigInfo.getEncryptionAlgorithm();
				String encMimeType = this.mConfigInfo.getContentType();

				if (certObj != null) {
					CandA = new ArrayList();
					CandA.add(certObj);
				}else{
					if(this.mTrace.isDebug()){
						mTrace.debug("Cert is null");
					}
					String[] error = {"", "Get Cert Error Cert is null" };
					throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-173503-1"),
                        EBMS3Util.getErrorDescription("EBMS3-173503-1", error), "Sender", null, null, null);
				}
				if (certObj != null && algID != null) {
					CandA.add(algID);
				} else {
					if(this.mTrace.isDebug()){
						mTrace.debug("algID is null");
					}
					String[] error = {"", "Get algID Error algID is null" };
					throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-173503-1"),
                        EBMS3Util.getErrorDescription("EBMS3-173503-1", error), "Sender", null, null, null);
				}
				if (certObj != null && algID != null && encMimeType != null) {
					CandA.add(encMimeType);
				}else{
					if(this.mTrace.isDebug()){
						mTrace.debug("encryption mime type is null");
					}
					String[] error = {"", "Get encryptionMimeType Error it is null" };
					throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-173503-1"),
                        EBMS3Util.getErrorDescription("EBMS3-173503-1", error), "Sender", null, null, null);
				}
			}
			
			// Relies on createMimeAttachment having already replaced mOBMessage with the
			// attachment content. Any other body type is rejected with the same Sender fault.
			if(!(this.mOBMessage instanceof MimeMultipart)) {
				String[] error = {"OBMessage is not a MimeMultipart"};
				throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-173503-1"),
                    EBMS3Util.getErrorDescription("EBMS3-173503-1", error), "Sender", null, null, null);
			} 
			
			EBMS3MimeAttachment.sAddAttachments((MimeMultipart)this.mOBMessage,
										this.mOBAttachments,
										CandA,
										isCompress);						
		}
	}
	
	protected void encodeMessage(boolean needheader) {
		BCMimeMessage mmsg = null;

		try {
			String serverName = this.mConfigInfo.getEmailServerName();
			String proxyUser = this.mConfigInfo.getSMTPUserName();
			String proxyPwd = this.mConfigInfo.getSMTPUserPassword();
		
			// The encoder gets the current headers and the config's email server and SMTP
			// credentials. It returns the encoded message and its ID under fixed keys.
			HashMap results = EBMS3MimeEncoder.sEncode(this.mOBMessage, this.mMimeHeaders,serverName, proxyUser, proxyPwd);

			mmsg = (BCMimeMessage) results.get("encoded-message");
			mMimeMessageId = (String) results.get("encoded-message-id");
			
			BufferedFileOutputStream baos = new BufferedFileOutputStream();
			
			/* for a sync response only the mime content is written,
			 * not the whole message with its headers */
			if(!needheader){
				// Content goes out in one of three ways: a Multipart writes its parts, a byte
				// array is written as is, and anything else is written as its UTF-8 string.
				Object content = mmsg.getContent();
				if(content instanceof Multipart){
					((Multipart)content).writeTo(baos);
				}else if(content instanceof byte[]){
					baos.write((byte[])content);
				}else{
					baos.write(content.toString().getBytes("UTF-8"));
				}
				// These two headers are added only on the sync path and are returned through
				// getSyncResponseHeader.
				this.mMimeHeaders.put("SOAPAction","\"ebMS3\"" );
				this.mMimeHeaders.put("Message-Id", mMimeMessageId);
			}else{
				mmsg.writeTo(baos);
			}
			
			this.mMimePayload = new BufferedFileInputStream(baos);
		} catch (Exception ex) {
			this.mTrace.error("ecodeMessage error: " + ex.getMessage());
			String[] error = {"Encode MimeMessage Error, " + ex.getMessage()};
			String statusCode =  EBMS3Util.getErrorCode("EBMS3-173401");
			String statusMsg = EBMS3Util.getErrorDescription("EBMS3-173401", error);
			// Any failure, including a null result from the encoder, becomes an
			// EBMS3RuntimeException with code EBMS3-173401 that keeps the cause.
			throw new EBMS3RuntimeException(statusCode, statusMsg, ex);
		}finally{
			if(mmsg != null){
				try {
					// Runs whether encoding succeeds or fails. It clears the encoded message's
					// content but keeps its content type, after the payload has been copied into
					// mMimePayload.
					mmsg.setContent(null,mmsg.getContentType());
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	protected void prepareOutput() {
		//Create And Add the Header for Outgoing Message	
		String uriPrefix = null;
		
		if(this.mMessageType.equals("AS2_HTTP") || 
		   this.mMessageType.equals("HTTP")) {
			uriPrefix = "http://";
		} else if(this.mMessageType.equals("AS2_HTTPS") ||
				  this.mMessageType.equals("HTTPS")||
				  this.mMessageType.equals("HTTPSCA")) {
			uriPrefix = "https://";
		} 
		if(uriPrefix != null) { 		
			String url = this.mConfigInfo.getURL(uriPrefix);
			
			String proxyHost = this.mConfigInfo.getProxyHost();
			// Empty proxy settings are turned into null, so the header builder gets null whether a
			// value is unset or blank.
			if(proxyHost!=null && proxyHost.length()<=0) proxyHost = null;
			
			String proxyPort = this.mConfigInfo.getProxyPort();
			if(proxyPort!=null && proxyPort.length()<=0) proxyPort = null;
			
			String proxyUser = this.mConfigInfo.getProxyUser();
			if(proxyUser!=null && proxyUser.length()<=0) proxyUser = null;
			
			String proxyPass = this.mConfigInfo.getProxyPassword();
			if(proxyPass!=null && proxyPass.length()<=0) proxyPass = null;
			
			try {
				BufferedFileInputStream doc;
				// Basic auth credentials are passed only when the config asks for that header.
				// Otherwise the shorter overload is used.
				if(!this.mConfigInfo.needBasicAuthHeader()) {
					doc = EBMS3HttpUtils.createHeaders(this.mMimePayload,    
									proxyHost,   		
									proxyPort,    	 		 
									proxyUser,  		
									proxyPass,   				
									url,    
									"Post");
				}
				else {
					doc = EBMS3HttpUtils.createHeaders(this.mMimePayload,    
									proxyHost,   		
									proxyPort,    	 		 
									proxyUser,  		
									proxyPass,   				
									url,    
									"Post",
									this.mConfigInfo.getBasicAuthName(),
									this.mConfigInfo.getBasicAuthPassword());
				}
				// The headed stream replaces the MIME payload, so the output is headers followed
				// by MIME content.
				this.mMimePayload = doc;
			}
			catch(Exception ex) {
				String errMsg = ("HTTP header error. " + ex.getMessage());
				
				this.mTrace.error(errMsg);
				String[] error = {"Create HTTP Header Error"};
				// Any header failure becomes a Sender SOAP fault with code EBMS3-173401 that keeps
				// the cause.
				throw new SoapFaultException(				                    
				                            EBMS3Util.getErrorCode("EBMS3-173401"),
				                            EBMS3Util.getErrorDescription("EBMS3-173401", error),
				                            "Sender",
				                            null, null, ex); 
			}
		}
	}
	
	public HashMap getSyncResponseHeader() {
		// Returns the live header map, not a copy, or null when there is none.
		return this.mMimeHeaders==null? null: this.mMimeHeaders;
	}
}
