/*
 * Builds an outbound ebXML MIME message: the SOAP payload is combined with its attachments,
 * encoded into a byte stream, and for HTTP or HTTPS transports given HTTP request headers. The
 * steps share inherited state: mOBMessage holds the payload as it is transformed, mMimeHeaders
 * gathers headers, and mMimePayload ends up with the bytes to send. initMessage must come before
 * packaging, because prepareOutput calls equals on the stored message type. packageMessage
 * produces a full request, while packageSyncResponseMessage produces only a body and leaves its
 * headers to the caller through getSyncResponseHeader.
 */
package com.tibco.ax.ebxml.runtime.outbound;

import com.tibco.ax.ebxml.mime.EBXMLHttpUtils;
import com.tibco.ax.ebxml.mime.EBXMLMimeAttachment;
import com.tibco.ax.ebxml.mime.EBXMLMimeEncoder;
import com.tibco.ax.ebxml.runtime.exception.SoapFaultException;
import com.tibco.ax.ebxml.util.EBXMLUtil;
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

public class EBXMLOBMimeMessage extends OBMimeMessage {
	public EBXMLOBMimeMessage(IMIMEConfig cinfo, Object outboundMsg, List attachments) {
		super(cinfo, outboundMsg, attachments);
	}

	public void initMessage(BCTrace trace, String messageType) {
		this.setTracer(trace);
		this.mMessageType=messageType;
	}
	
	/**
	 * The order matters: createMimeAttachment makes the payload multipart when attachments exist,
	 * handleAttachments needs that multipart, encodeMessage(true) writes the MIME headers into the
	 * stream, and prepareOutput wraps that stream.
	 */
	public void packageMessage(Object certObj) {
		createMimeAttachment();
		handleAttachments(certObj, mConfigInfo.encryptMessage());
		encodeMessage(true);
		prepareOutput();	
		mMessagePackaged=true;
	}

	/**
	 * prepareOutput is not called, so no HTTP request headers are built; encodeMessage(false)
	 * writes only the content and puts SOAPAction and Message-Id into mMimeHeaders for the caller.
	 */
	public void packageSyncResponseMessage(Object certObject) {
	    createMimeAttachment();
		handleAttachments(certObject, mConfigInfo.encryptMessage());
		encodeMessage(false);
		
		// The header map handed back by getSyncResponseHeader then carries no transfer encoding.
		mMimeHeaders.remove("Content-Transfer-Encoding");
		
		mMessagePackaged=true;
	}    
	

	protected void createMimeAttachment() {
		String cteEncoding="binary";	 // default
		String ctype="text/xml; charset=\"UTF-8\"";

		// Without attachments the payload is left as is and only the default headers are set; with
		// attachments sCreate returns a replacement content and content type, which override the
		// defaults.
		if ((mOBAttachments!=null)&&(mOBAttachments.size()>0)) {
			HashMap results=EBXMLMimeAttachment.sCreate(mOBMessage, cteEncoding, ctype);
			
			mOBMessage=results.get("attachment-content");
			ctype=(String)results.get("attachment-content-type");
		} 
		mMimeHeaders.put("Content-Type", ctype);
		mMimeHeaders.put("Content-Transfer-Encoding", cteEncoding);
	}
	
	protected void handleAttachments(Object certObj, boolean isEncrypt) {
		if ((mOBAttachments!=null)&&(mOBAttachments.size()>0)) {
			// Stays null when encryption is off, and is passed as null to sAddAttachments.
			ArrayList CandA=null;

			if (isEncrypt) {
				String algID =  mConfigInfo.getEncryptionAlgorithm();
				String encType = mConfigInfo.getSubject();
				String encMimeType = mConfigInfo.getContentType();
				if(encType == null) {
					// missing settings are only reported as a fault when debug tracing is on
					if (mTrace.isDebug()) {
						mTrace.debug("EncryptionType is null");			
						String[] error = { "", "Encryption Type is null" };
						throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173503-1"), 
								EBXMLUtil.getErrorDescription("EBXML-173503-1",
										error), "SOAP-ENV:Client", null,
										null, null);
					}
				}
				else{
					// Entries go in a fixed order (subject, certificate, algorithm, MIME type),
					// each added only when every earlier value is non-null. With debug tracing
					// off, a missing value leaves the list null or partly filled instead of
					// failing.
					CandA = new ArrayList();
					CandA.add(encType);
				}
				if (encType != null && certObj != null)
					CandA.add(certObj);
				else {
					if (mTrace.isDebug()) {
						mTrace.debug("Cert is null");			
						String[] error = { "", "Get Cert Error Cert is null" };
						throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173503-1"), 
								EBXMLUtil.getErrorDescription("EBXML-173503-1",
										error), "SOAP-ENV:Client", null,
										null, null);				
					}
				}
				if (encType != null && certObj != null && algID != null)
					CandA.add(algID);
				else {
					if (mTrace.isDebug()) {
						mTrace.debug("algID is null");			
						String[] error = { "", "Get algID Error algID is null" };
						throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173503-1"), 
								EBXMLUtil.getErrorDescription("EBXML-173503-1",
										error), "SOAP-ENV:Client", null,
										null, null);				
					}
				}
				if (encType != null && certObj != null && algID != null && encMimeType != null)
					CandA.add(encMimeType);
				else {
					if (mTrace.isDebug()) {
						mTrace.debug("encryption mime type is null");			
						String[] error = { "", "Get encryptionMimeType Error it is null" };
						throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173503-1"), 
								EBXMLUtil.getErrorDescription("EBXML-173503-1",
										error), "SOAP-ENV:Client", null,
										null, null);				
					}
				}					
			}
			// sAddAttachments casts the payload to MimeMultipart, so any other payload is rejected
			// here as a client fault.
			if(!(mOBMessage instanceof MimeMultipart)){
				String[] error = { "OBMessage is not a MimeMultipart" };
				throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173401"), 
						EBXMLUtil.getErrorDescription("EBXML-173401",
								error), "SOAP-ENV:Client", null,
								null, null);				
				
			}

			EBXMLMimeAttachment.sAddAttachments((MimeMultipart)mOBMessage, mOBAttachments, CandA);
		}	
	}
	
	protected void encodeMessage(boolean needheader) {
		BCMimeMessage mmsg=null;
		
		try {
			String serverName=mConfigInfo.getEmailServerName();
			String proxyUser=mConfigInfo.getSMTPUserName();
			String proxyPwd=mConfigInfo.getSMTPUserPassword();

			// sEncode returns the encoded message and its ID in a map under fixed keys.
			HashMap results=EBXMLMimeEncoder.sEncode(mOBMessage, mMimeHeaders, serverName, proxyUser, proxyPwd);
			mmsg=(BCMimeMessage)results.get("encoded-message");
			mMimeMessageId=(String)results.get("encoded-message-id");
			
			BufferedFileOutputStream baos=new BufferedFileOutputStream();
			// Without headers, only the message content is written, and the headers go into
			// mMimeHeaders to be sent separately.
			if(!needheader){
				Object content=mmsg.getContent();
				if(content instanceof Multipart){
					((Multipart)content).writeTo(baos);
				}else if(content instanceof byte[]){
					baos.write((byte[])content);
				}else{
					// Content that is neither multipart nor bytes is written as the UTF-8 bytes of
					// its string form.
					baos.write(content.toString().getBytes("UTF-8"));
				}
				//writing the action as ebxml header
				mMimeHeaders.put("SOAPAction", "\"ebXML\"");
				// add message ID into header
				mMimeHeaders.put("Message-Id", mMimeMessageId);
			}else{
				mmsg.writeTo(baos);
			}
			mMimePayload=new BufferedFileInputStream(baos);
		} catch (Exception ex) {
			mTrace.error("ecodeMessage error: "+ex.getMessage());
			String[] error = { "Encode MimeMessage Error" };
			throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173401"), 
					EBXMLUtil.getErrorDescription("EBXML-173401",
							error), "SOAP-ENV:Client", null,
							null, ex);
		} finally {
			// Runs on success and failure, dropping the message's content once its bytes are in
			// the stream; a failure here is only printed.
			if(mmsg!=null){
				try {
					mmsg.setContent(null,mmsg.getContentType());
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		}		
	}

	
	protected void prepareOutput() {
		String uriPrefix=null;
		
		// pick the URI scheme from the transport type; other types get no HTTP headers
		if (mMessageType.equals("AS2_HTTP") || mMessageType.equals("HTTP")) {
			uriPrefix="http://";
		} else if (mMessageType.equals("AS2_HTTPS") || mMessageType.equals("HTTPS") || mMessageType.equals("HTTPSCA"))	{
			uriPrefix="https://";
		}
		
		if (uriPrefix!=null) {
			String url=mConfigInfo.getURL(uriPrefix);
			String proxyHost=mConfigInfo.getProxyHost();
			// Empty proxy settings become null, so createHeaders sees a single "unset" value, e.g.
			// "" and null for the proxy host both mean no proxy.
			if (proxyHost!=null && proxyHost.length()<=0)
				proxyHost=null;
			
			String proxyPort=mConfigInfo.getProxyPort();
			if (proxyPort!=null && proxyPort.length()<=0)
				proxyPort=null;
				
			String proxyUser=mConfigInfo.getProxyUser();		
			if (proxyUser!=null && proxyUser.length()<=0)
				proxyUser=null;
				
			String proxyPass=mConfigInfo.getProxyPassword();
			if (proxyPass!=null && proxyPass.length()<=0)
				proxyPass=null;

	        try {
                BufferedFileInputStream doc;
	        	// The second overload also passes the configured basic-auth name and password.
	        	if (!mConfigInfo.needBasicAuthHeader()) 
	        		doc = EBXMLHttpUtils.createHeaders(mMimePayload, proxyHost, proxyPort, proxyUser, proxyPass, url, "Post");
                else
                	doc = EBXMLHttpUtils.createHeaders(mMimePayload, proxyHost, proxyPort, proxyUser, proxyPass, url, "Post",
                                                                    mConfigInfo.getBasicAuthName(), mConfigInfo.getBasicAuthPassword());
	            // Later readers of mMimePayload get the stream returned by createHeaders instead
	            // of the encoded MIME bytes.
	            mMimePayload = doc;
	        } catch (Exception ex) {
                String err = "HTTP header error. " + ex.getMessage();
                mTrace.error(err);
                String[] error = { "Create HTTP Header Error" };
    			throw new SoapFaultException(EBXMLUtil.getErrorCode("EBXML-173401"), 
    					EBXMLUtil.getErrorDescription("EBXML-173401",
    							error), "SOAP-ENV:Client", null,
    							null, ex);
	        }			
		}		
	}
	
	public HashMap getSyncResponseHeader(){
	    // Returns the shared header map itself, not a copy; after packageSyncResponseMessage it
	    // holds Content-Type, SOAPAction and Message-Id.
	    return (mMimeHeaders==null ? null : mMimeHeaders);
	}
}
