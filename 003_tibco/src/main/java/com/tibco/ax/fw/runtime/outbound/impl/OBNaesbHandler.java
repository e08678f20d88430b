/*
 * Packages outbound NAESB business messages as multipart form data for HTTP and then processes the
 * trading partner's synchronous response. packageMsg builds a NaesbConfigInfo through
 * getNaesbSettings, stores whether a signed receipt is required, and hands off to
 * packageOutboundMessage, which creates a NaesbOBMimeMessage, runs its PGP step and writes the
 * form body. handleSyncResponse later checks the HTTP status with checkHTTPReply. It sends
 * error-notification replies to an alert and the audit log, and otherwise parses the reply as a
 * multipart receipt, verifies a PGP signature with getSynResponsePpgConfigInfo, and audits through
 * syncReceiptAuditLog. The receiptSignRequested field is written in packageMsg and read in
 * handleSyncResponse, so the unsigned-receipt check applies only when both calls run on the same
 * handler in that order.
 */
package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.ediint.outbound.OBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.naesb.NaesbMimeReader;
import com.tibco.ax.fw.naesb.NaesbReceiptInputData;
import com.tibco.ax.fw.naesb.outbound.NaesbConfigHelper;
import com.tibco.ax.fw.naesb.outbound.NaesbConfigInfo;
import com.tibco.ax.fw.naesb.outbound.NaesbOBMimeMessage;
import com.tibco.ax.fw.naesb.util.BoundaryGenerator;
import com.tibco.ax.fw.naesb.util.ErrorMessageFormatter;
import com.tibco.ax.fw.naesb.util.NaesbException;
import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.pgp.runtime.IBPGPMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.DebugAdvisoryUtil;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.runtime.util.pgp.PGPConfigHelper;
import com.tibco.ax.fw.util.BCTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

public class OBNaesbHandler extends OBHTTPHandler {

	/**
	 * Stays false unless packageMsg reaches the config step, so a handler whose packageMsg took
	 * the early packaged-reply path accepts unsigned responses.
	 */
	boolean receiptSignRequested;

	public OBNaesbHandler(OBMSHService service) {
		super(service);
		
		// Marks the context as NAESB; handleSyncResponse tests isNaesbMessage together with the
		// NAESB message type to spot error notifications.
		mMessageContext.setNaesbMessage(true);
		setupLogging(mMessageContext);
	}

	/**
	 * Packages outbound business message into MIME.
	 */
	@Override
	public int packageMsg(String execStateID, int prevHints, BCTrace trace)
		throws ServiceException
	{
		// Returned unchanged on the early path below, where the reply context is only routed to
		// the partner's transport.
		int status = 8;
		
		// A reply context that is already packaged (the Error Notification that IBNaesbHandler
		// packages) is not packaged again; it goes to the partner's channel, as a request does.
		if ((mMessageContext instanceof IBMsgReplyContext) &&
			((IBMsgReplyContext)mMessageContext).isPackaged())
		{
			((OBMessageContext) mMessageContext).setDestTransport(fetchTransportConfigWrapper(execStateID, trace));
			return status;
		}
				
		// A context packaged here is typed "request_message", so handleSyncResponse skips its
		// "error_notification" branch and parses the reply as a receipt.
		mMessageContext.setNaesbMsgType("request_message");
		// Must be set before getNaesbSettings, because getNaesbConfigHelper reads mExecStateID to
		// look up the channel info.
		mExecStateID = execStateID;
		
	    setupLogging(mMessageContext);

		String taskName = "OBNaesbHandler.packageMsg: ";
		if (trace.isDebug()) trace.debug(taskName + "entered...");		

		String tpname = mMessageContext.getToParticipantName();
		
		String desc = "Received request message for " + tpname +
					  " from private process.";
		if (trace.isDebug()) trace.debug(taskName + desc);	
		
		//get all config info
		NaesbConfigInfo httpconfig = getNaesbSettings(trace);
		
		// Read before packaging, so the flag is set even if packaging later fails.
		this.receiptSignRequested = httpconfig.isReceiptSignatureRequired();
		
		//now package the Naesb message
		status = packageOutboundMessage(execStateID, prevHints, httpconfig, null, tpname, trace);
		// 64 is the failure status from every error path of packageOutboundMessage.
		if (status == 64){
			mMessageContext.setMsgFailed(true);
		}
		packageMsg_cleanup(taskName, status, null, trace);
		
		return status;
	}
		

	/**
	 ** OPERATION  : packageOutboundMessage()
	 ** INPUTS     : execStateID - exec state id
	 **              prevHints - any hints from the previous state
	 **              config - HTTP/Naesb config information
	 **              msg - business message or MDN status
	 **              tpname - trading partner name
	 **              trace - BCTrace instance
	 ** RETURN     : a status indicating if packaging was successful and
	 **              whether to proceed with the next state
	 ** PURPOSE    : Packages a business message into an HTTP/Naesb request.
	 */
	protected int packageOutboundMessage(
		String execStateID,
		int prevHints,
		NaesbConfigInfo config,
		Object msg,
		String tpname,
		BCTrace trace
	) {
		int status = 8;
		String taskName = "OBNaesbHandler:packageAsynReceiptMessage: ";		
		
		if (trace.isDebug()) {
			trace.debug(taskName + "entered...");
		}

		//STEP 1: Create OBMimeMessage to package the outbound message.
		try {
			// Going through createOBMimeMessage lets a subclass supply a different message type;
			// initMessage must finish before the PGP and form-data calls below use the message.
			mOBMimeMessage = createOBMimeMessage(mService, mMessageContext, config, msg);
			mOBMimeMessage.initMessage(mOBLogger, trace, null, mHTTPMsgType);
		} catch (Exception e) {
			String desc = "Error initializing NaesbOBMimeMessage. "+e.getMessage();
			trace.error(desc);
            logError("699", "PACKAGE_MSG", desc, trace);			
            resetTrace(trace, taskName, true);
			
			// The check covers the case where createOBMimeMessage threw before anything was
			// assigned.
			if (mOBMimeMessage != null){
				 mOBMimeMessage.cleanup();
			}
            return 64;
		}
		
		//STEP 2: PGP processing of the payload.

		try {
			// When steps 3 and 4 succeed, this status from PGP processing is what the method
			// returns.
			status = ((NaesbOBMimeMessage)mOBMimeMessage).processPgpMessage(mService, execStateID, prevHints, trace);
		} catch (Exception e) {
			// Any exception here, PGP or otherwise, fails the message and returns 64 without
			// cleaning up mOBMimeMessage.
			mMessageContext.setMsgFailed(true);			
			String errMsg = "Error doing PGP processIng to NAESB message. ";
			trace.error(errMsg + e.getMessage());
			
			HashMap errorInfo = new HashMap();
			if (e instanceof PGPException) {				
				errorInfo = ((PGPException)e).getErrorInfo();				
			} else if (e instanceof NaesbException) {
				errorInfo = ((NaesbException)e).getErrorInfo();				
			}
			
			return 64;
		}
		
		String tpName = mMessageContext.getToParticipantName();
		//STEP 3: Create HTTP request data
		try {
			// One boundary string, "--boundary2--" plus a generated value, goes to both calls so
			// the payload parts and the form framing share a delimiter;
			// preprocessPayloadToFormBody runs first.
			String boundary4payload = "--boundary2--"+BoundaryGenerator.generateBoundary();	
			((NaesbOBMimeMessage)mOBMimeMessage).preprocessPayloadToFormBody(boundary4payload);
			((NaesbOBMimeMessage)mOBMimeMessage).packageMessageToFormData(boundary4payload);
			
		} catch (EDIINTException ex) {

			String desc = "Error packaging NAESB message. " + ex.getMessage();
			trace.error(desc);
			logException(ex, trace);
			resetTrace(trace, taskName, true);
			mOBMimeMessage.cleanup();
			return 64;

		} catch (Exception ex) {
			String desc = "Unexpected error processing NAESB message. " + ex.getMessage();
			trace.error(desc);
            logError("699", "PACKAGE_MSG", desc, trace);			
			resetTrace(trace, taskName, true);
			mOBMimeMessage.cleanup();
			return 64;
		} finally{
		    // Runs on success and on both failure paths, so temporary files are removed whatever
		    // the outcome.
		    cleanupFiles((OBMessageContext)mMessageContext, trace);
		}
			
		//step 4: Record TP's name and channel info	
		
		updateMessageContext(config, tpName, trace);		
		
		return status;
	}
	
	
  @Override
  public int handleSyncResponse(String execStateID, int prevHints, BCTrace trace) throws ServiceException {

    String taskName = "OBNaesbHandler:handleSyncResponse: ";
    if (trace.isDebug()) {
        trace.debug(taskName + "entered...");
    }
	
    // May be null; checkHTTPReply then logs code 699 and returns 64.
    SyncReply reply = mService.getSyncReply();
    
    String tpname = mMessageContext.getToParticipantName();
    
    mMessageContext.getBusinessMsg();

    boolean httpReplyError = false;
	
    // A failed HTTP status does not end processing: the body is still parsed so the reply can
    // carry the receipt text or parse error before 64 is returned further down.
    int httpStatus = checkHTTPReply(trace, reply, tpname);
    if (httpStatus != 8) {
    	httpReplyError = true;
    	if (!(mMessageContext instanceof IBMsgReplyContext)) {
    		cleanupFiles((OBMessageContext)mMessageContext, trace);
    	}
    }
    
    cleanupFiles((OBMessageContext)mMessageContext, trace);

    
    //HANDLE ERROR MESSAGE NOTIFICATION RESPONSE SITUATION

	if (mMessageContext instanceof IBMsgReplyContext && 
			mMessageContext.isNaesbMessage() && 
			mMessageContext.getNaesbMsgType().equals("error_notification")) {
		// Error notifications skip receipt parsing entirely; the alert is sent, the raw reply is
		// audited with the error status, and 128 is returned.
		sendErrorNotifyAlert((IBMsgReplyContext) mMessageContext, trace);

		StringBuffer respDesc = new StringBuffer(reply != null ? reply.getStatusMsg() : "").append(" ");
		MessageData mData = (reply != null ? reply.getReplyMsg() : null);
		byte[] data = null;
	    if (mData != null && mData.getMessage() != null) {
	    	Object msgObj = mData.getMessage();
	        if (msgObj instanceof String) {
	            // A String reply is turned into bytes with the platform default charset; reply
	            // objects that are neither String nor byte[] give null data.
	            data = ((String)msgObj).getBytes();
	        } else if (msgObj instanceof byte[]) {
	            data = (byte[])msgObj;
	        }
	    }

		syncReceiptAuditLog(data,
							respDesc.toString(),
							mLoggerErrorStatus,
							trace);
			
  	    cleanupReferences();
	    return 128;
	} 
	
    //END HANDLE ERROR MESSAGE NOTIFICATION SITUATION
    
	
  
  //START  UNPACK, VALIDATE, PROCESS MDN MESSAGE
  Object replymsg = null;
  boolean respProcessError = false;
  // Parsing is skipped with an error in three cases: no reply, no reply MessageData, or nothing
  // extracted from it.
  if (reply == null) {
	  respProcessError = true;
  } else {
	  MessageData mdata = reply.getReplyMsg();
	  if (mdata == null) {
		  respProcessError = true;
	  } else {
		  // The false argument is the keepStream flag, as the trailing comment notes.
		  replymsg = MessageContextUtil.sExtractDataFromMessageData(mdata, false, trace); // boolean keepStream
		  if (replymsg == null) {
	          respProcessError = true;
	      }
	  }
  }

  //unpack, process, then validate
  
  NaesbReceiptInputData inputData = null;
  String respProcessDesc = null;
  if (!respProcessError) {
	  
	  try {
		  
		  // Only the exact keys "content-type" and "Content-Type" are tried; other casings are not
		  // found.
		  String originalCTypeStr = (String)reply.getHeadersMap().get("content-type");
		  if (originalCTypeStr == null) {
			  originalCTypeStr = (String)reply.getHeadersMap().get("Content-Type");
		  }
		 
		  String boundaryStr = null;
		  // The boundary is taken from the body when the header has none, or when it is
		  // multipart/signed, whose header boundary belongs to the signed wrapper.
		  if (originalCTypeStr != null &&
			  (originalCTypeStr.indexOf("boundary=") < 0 || originalCTypeStr.indexOf("multipart/signed") >= 0)) {
			  //need to construct the Content-Type header using its first line
			  InputStream replymsgStream = null;
			  if (replymsg instanceof byte[]) {
				  replymsgStream = new ByteArrayInputStream((byte[])replymsg);
			  } else if (replymsg instanceof InputStream) {
				  // The stream is first copied into a byte[], so reading the line leaves the
				  // bytes whole for parsing below.
				  ByteArrayOutputStream copyBos = new ByteArrayOutputStream();
				  byte[] copyBuffer = new byte[512];
				  int copyCount = 0;
				  // The whole stream is read to end of stream before the first line is read from
				  // the copy.
				  while ((copyCount = ((InputStream)replymsg).read(copyBuffer)) != -1) {
					  copyBos.write(copyBuffer, 0, copyCount);
				  }
				  replymsg = copyBos.toByteArray();
				  replymsgStream = new ByteArrayInputStream((byte[])replymsg);
			  }
			  LineNumberReader lreader = new LineNumberReader(new InputStreamReader(replymsgStream));
			  // Decoded with the platform default charset; only the first line is used.
			  String boundarySeperator = lreader.readLine();
			  // When the Content-Type has no boundary parameter or is multipart/signed, it is taken from the body's first
			  // line by dropping the leading "--". For example, "--abc123" gives "abc123".
			  boundaryStr = boundarySeperator.substring(2);
		  }

		  String newCTypeStr = null;
		  
		  // For example, header "multipart/signed; boundary=xyz" with body line "--abc123" becomes
		  // "multipart/report; report-type="gisb-acknowledgement-receipt"; boundary=abc123".
		  if (originalCTypeStr.indexOf("multipart/signed") >= 0) {//The boundary string is for multipart/report part, not this part.
			  newCTypeStr = "multipart/report; "+"report-type=\"gisb-acknowledgement-receipt\"" +"; boundary="+boundaryStr;
		  } else {
			  if (this.receiptSignRequested) {
				  // Thrown inside the try, so it is caught below and reported as a response
				  // parsing error.
				  throw new PGPException("Signed receipt was requested but the received response is unsigned.");
			  } else {
				  // For example, "multipart/report" with body line "--b1" becomes
				  // "multipart/report; boundary=b1", while a header already holding "boundary=" is
				  // kept as is.
				  if (originalCTypeStr.indexOf("boundary=") > 0) {
					  newCTypeStr = originalCTypeStr;
				  } else {
					  newCTypeStr = originalCTypeStr +"; boundary="+boundaryStr;
				  }
			  }
		  }
		  
		  // The body is parsed as MIME under this rebuilt header rather than the one the partner
		  // sent.
		  InternetHeaders headers = new InternetHeaders();
		  headers.setHeader("content-type", newCTypeStr);

		  byte[] replymsgBytes = null;
		  if (replymsg instanceof byte[]) {
			  replymsgBytes = (byte[])replymsg;
		  } else if (replymsg instanceof InputStream) {
			  ByteArrayOutputStream bos = new ByteArrayOutputStream();
			  byte[] buffer = new byte[512];
			  int count = 0;
			  // Reached only when replymsg is still a stream, that is when the boundary branch
			  // above did not already copy it into a byte array.
			  while ((count = ((InputStream)replymsg).read(buffer)) > 0) {
				  bos.write(buffer, 0, count);
			  }
			  replymsgBytes = bos.toByteArray();
		  }
		  MimeBodyPart bodyPart = null;
		  if (replymsgBytes != null) {
			  bodyPart = new MimeBodyPart(headers, replymsgBytes);
		  }
		  Object content = bodyPart.getContent();
		  // Only multipart content is accepted; anything else becomes a ParseException with a
		  // formatted message from the given key.
		  if (!(content instanceof MimeMultipart)) {
			  throw new ParseException(ErrorMessageFormatter.format("NASEB_REQUEST_INPUTDATA_MULTIPART_REQUESTED"));
		  }
		  // The receipt data keeps the partner's original content type and the "sync_receipt" tag;
		  // NaesbMimeReader.xform fills it from the multipart parts and returns it.
		  inputData = new NaesbReceiptInputData(bodyPart, originalCTypeStr, "sync_receipt");
		  inputData = (NaesbReceiptInputData)NaesbMimeReader.xform((MimeMultipart)content, inputData);
	  } catch (Exception e) {
          // Response parsing error.
		  String processErrMsg = e.getMessage();
		  if (processErrMsg == null) {
			  // Falls back to the HTTP status message when the exception carries no text.
			  processErrMsg = reply.getStatusMsg();
		  }
		  respProcessDesc = "Error parsing inbound sync response: "+processErrMsg;
		  trace.error(respProcessDesc);
		  respProcessError = true;
      }		  
  }
  

  // Signature checking happens only for a parsed receipt that reports itself signed; unsigned
  // receipts reach this point only when no signed receipt was requested.
  if (!respProcessError && inputData != null && inputData.isSigned()) {
	  //verify the signature
	  mMessageContext.getToParticipant();
	  mMessageContext.getFromParticipant();
	  
	  PGPConfigInfo pgpconfig = getSynResponsePpgConfigInfo();
      
      taskName = "Sync Response PGP Unpackaging: ";
      if (trace.isDebug()) {
          trace.debug(taskName + "entered...");
      }
      
      IBPGPMessage mIBPGPMessage = null;
      try {
    	  // Only the detached signature bytes from the receipt are handed to the PGP reader.
    	  mIBPGPMessage = new IBPGPMessage(pgpconfig, new ByteArrayInputStream(inputData.getPgpSignature()));
          mIBPGPMessage.initMessage(null, trace, null);
      } catch (Exception e) {
    	  String errorDetails = null;
    	  // A PGPException's "PGP-error-details" entry is preferred; otherwise the exception's own
    	  // message is used.
    	  if (e instanceof PGPException) {
    		  HashMap errorInfo = ((PGPException)e).getErrorInfo();
    		  errorDetails = (String)errorInfo.get("PGP-error-details");
    	  }
    	  if (errorDetails != null) {
    		  respProcessDesc = "Error initializing outbound PGP message for sync response: "+ errorDetails;
    	  } else {
    		  respProcessDesc = "Error initializing outbound PGP message for sync response: "+ e.getMessage();
    	  }
    	  trace.error(respProcessDesc);
          respProcessError = true;
      }

      String tpName = mMessageContext.getToParticipantName();
      if (!respProcessError) {
      try {
    	     
    	  // Verification uses the to-participant name; on success the description gets a prefix
    	  // that is later joined with the receipt text.
    	  mIBPGPMessage.processMessage(tpName);
    	  
          respProcessDesc = "Response is signed and verified. ";

      } catch (Exception ex) {
    	  String errorDetails = null;
	      if (ex instanceof PGPException) {
	    	  HashMap errorInfo = ((PGPException)ex).getErrorInfo();
	    	  errorDetails = (String)errorInfo.get("PGP-error-details");
	      }
	      if (errorDetails != null) {
				  respProcessDesc = "Error verifying PGP Message for sync response: "+ errorDetails;
		  } else {
	    	  respProcessDesc = "Error verifying PGP Message for sync response: "+ ex.getMessage();
		  }
  	      trace.error(respProcessDesc);
	      respProcessError = true;
	  }
      }
  }
  
  if (httpReplyError) {
	  //add processing result to the reply MessageData and do logging
	  String auditDesc = null;
	  // With an HTTP failure the reply's message is replaced by the parse error, or by the
	  // plain-text receipt when parsing worked, and 64 is returned either way.
	  if (respProcessError) {
		  //no inputData in this case - a non-receipt response is received and there is no need to display txt. receipt when it does not exist
		  MessageData msgData = (reply != null ? reply.getReplyMsg() : null);
		  if (msgData != null) {
			  msgData.setMessage(respProcessDesc);
		  }
		  auditDesc = respProcessDesc;
	  } else {
		  String plainTextReceipt = (inputData!=null ? inputData.getPlainTextReceipt() : null);
		  if (plainTextReceipt != null) {
			  MessageData msgData = reply.getReplyMsg();
			  msgData.setMessage(plainTextReceipt);
			  auditDesc = plainTextReceipt;
		  }
	  }
	  //if it's an error notification, then it's already logged. See the error notification case above.
	  if (!(mMessageContext instanceof IBMsgReplyContext) || 
		   (!mMessageContext.isNaesbMessage() ||
				 !mMessageContext.getNaesbMsgType().equals("error_notification"))) {
		  syncReceiptAuditLog(replymsg,
                                  auditDesc,
				  mLoggerErrorStatus, 
				  trace);
	  }
	  return 64;
  }
  
  // HTTP succeeded but parsing or verification failed: this is logged as MDN error 607 and the
  // message is marked failed.
  if (respProcessError) {
	  respProcessDesc = "Error occurred while processing synchronous response from trading partner. " + respProcessDesc;
	  String ecode = "607";
	  trace.error(respProcessDesc);
  
	  logMDNError(ecode, "RESPONSE_FROM_TP", respProcessDesc, trace);
      resetTrace(trace, taskName, true);
      
      cleanupReferences();
      
      mMessageContext.setMsgFailed(true);
      return 64;
	  
  } 
 
  // For a verified signed receipt the text becomes "Response is signed and verified. " followed by
  // the receipt; for an unsigned one it is the receipt alone.
  String plainTextReceipt = (inputData!=null ? inputData.getPlainTextReceipt() : null);
  if (respProcessDesc != null) {
	  respProcessDesc = respProcessDesc + plainTextReceipt;
  } else {
	  respProcessDesc = plainTextReceipt;
  }
  
  String logStatus = null;
  // A reply context is logged as completed; an outbound request is logged as pending.
  if (mMessageContext instanceof IBMsgReplyContext) {
	  logStatus = mLoggerCompletedStatus;
  } else {
	  logStatus = mLoggerPendingStatus;
  }
  // Passes through syncReceiptAuditLog's status, which is 8.
  int status = syncReceiptAuditLog(replymsg, 
                                   respProcessDesc, 
		                           logStatus, 
		                           trace);

  //do the cleanup for processSyncReceipt
  cleanupReferences();

  return status;
}

  /**
   * Audits a synchronous response as "Received synchronous response from Trading Partner <name>:"
   * plus CRLF plus the given text, under the RESPONSE_FROM_TP state with the status passed in. A
   * null text is appended by StringBuffer as "null". The method always returns 8.
   */
  public int syncReceiptAuditLog(Object mdnmsg,
                                 String plainTextReceipt,
                                 String status,
                                 BCTrace trace) {

	  int hint = 8;

	  String taskName = "OBNaesbHandler:processSyncReceipt: ";
	  if (trace.isDebug()) {
		  trace.debug(taskName + "entered...");
	  }
	  String tpName = mMessageContext.getToParticipantName();
	  StringBuffer descBuf = new StringBuffer(
		"Received synchronous response from Trading Partner ").append(tpName).append(":\r\n").append(plainTextReceipt);
	  logMessage(status, "RESPONSE_FROM_TP",
		descBuf.toString(), mdnmsg, trace);
	  if (trace.isDebug()) {
		  trace.debug(taskName + descBuf.toString());
	  }

	  HashMap errorInfo = null;
	  if (errorInfo != null) {
		  resetTrace(trace, taskName, true);
	  } else {
		  resetTrace(trace, taskName, false);
	  }
	  return hint;
  }
  
  
	
  /**
   ** OPERATION  : getNaesbSettings()
   ** INPUTS     : trace - BCTrace instance
   ** RETURN     : an instance of NaesbConfigInfo
   ** PURPOSE    : Gets the configuration information for a NAESB message.
   */
  protected NaesbConfigInfo getNaesbSettings(BCTrace trace) {
	  // The helper fills the config from the channel's settings first; the fixed values set
	  // afterwards override whatever it set.
	  NaesbConfigInfo naesbconfig = new NaesbConfigInfo();
	  NaesbConfigHelper chelper = this.getNaesbConfigHelper(trace);
	  chelper.initNaesbConfigSettings(naesbconfig);
	  
	    // for Naesb paylods
	  String contentType = "multipart/form-data";	
	  // NAESB payloads always go out as form data, matching the form body built in
	  // packageOutboundMessage.
	  naesbconfig.setContentType(contentType);
	  
	  String filename = this.extractContentDispFilename();
	  if (filename != null){
	     naesbconfig.setContentDispFilename(filename);
	  }
	  // Signing and encryption are off on this config; PGP work runs through processPgpMessage in
	  // packageOutboundMessage instead.
	  naesbconfig.signMessage(false);
	  naesbconfig.encryptMessage(false);
	  
	  return naesbconfig;
  }

  
  protected NaesbConfigHelper getNaesbConfigHelper(BCTrace trace)
  {
	  // Depends on mExecStateID being set earlier by packageMsg.
	  final IChannelInfo trInfo =
	  mService.retrieveChannelInfo(mExecStateID, trace);

	  return new NaesbConfigHelper(mMessageContext, trInfo);
  }

  /**
   * Builds the PGP settings for checking a signed sync receipt: signing on, encryption and
   * compression off. The remaining settings come from the inbound document exchange and the
   * primary outbound transport of the current context.
   */
  public PGPConfigInfo getSynResponsePpgConfigInfo(){
	  
	  IDocExchange ibDocInfo = BCConfigHelper.getIBDocExchangeInfo((OBMessageContext)mMessageContext);
	  IChannelInfo channel =BCConfigHelper.getPrimaryOBTransport(mMessageContext);
	  PGPConfigHelper chelper = new PGPConfigHelper(
		      mMessageContext.getProtocolName()
		      , channel, ibDocInfo);
	  PGPConfigInfo pgpconfig = new PGPConfigInfo();
      pgpconfig.encryptMessage(false);
	  pgpconfig.signMessage(true);
      pgpconfig.compressMessage(false);
      
  	  chelper.initIBPGPConfigSettings(pgpconfig, ibDocInfo);
  	  return pgpconfig;
   }
  
  /**
   ** OPERATION  : createOBMimeMessage()
   ** INPUTS     : service MSHService instance
   **              mcontext - message context
   **              config - NAESB config information
   **              msg - business message or MDN status
   ** RETURN     : an instance of OBMimeMessage
   ** PURPOSE    : Create an instance of OBMimeMessage.
   */
  protected OBMimeMessage createOBMimeMessage(OBMSHService service,
                                              MessageContext mcontext,
    NaesbConfigInfo config,
                                              Object msg) throws Exception {
    // The msg argument is passed through as given; packageMsg passes null.
    return new NaesbOBMimeMessage(mcontext, config, msg);
  }
  
  
  /**
   ** INPUTS     : trace - BCTrace instance
   **              reply - SyncReply instance
   **              tpname - trading partner name
   ** RETURN     : a status indicating if message sending was successful
   ** PURPOSE    : Check whether message sending to TP is successful.
   */
  public int checkHTTPReply(BCTrace trace, SyncReply reply, String tpname) {

    // A null reply is logged as error 699 against SEND_TO_TP and returns 64.
    int status = 8;

    if (reply == null) {
        String errMsg = "Internal system error occurred while sending message to " +
            tpname + ".";
        logError("699",
            "SEND_TO_TP",
            errMsg, trace);
        if (trace.isDebug()) {
            trace.debug(errMsg);
        }
        return 64;
    }
    String desc = null;
    String statusCode = reply.getStatusCode();

    // Status codes are compared as strings; only 200, 201, 202, 204, 205 and 206 count as sent, so
    // for example "302" or "500" gives 64.
    if (!(statusCode.equals(HttpURLConnection.HTTP_OK + "") ||
        (statusCode.equals(HttpURLConnection.HTTP_CREATED + "") ||
         (statusCode.equals(HttpURLConnection.HTTP_ACCEPTED + "") ||
          (statusCode.equals(HttpURLConnection.HTTP_NO_CONTENT + "") ||
           (statusCode.equals(HttpURLConnection.HTTP_RESET + "") ||
            (statusCode.equals(HttpURLConnection.HTTP_PARTIAL + ""))))))
        )) {
        desc = "Error sending message to " + tpname + ".";
        String errMsg = reply.getStatusMsg();
        // The partner's status message, when present, is appended to the debug description after a
        // space.
        if (errMsg != null && errMsg.length() >= 0) {
            desc += (" " + errMsg);
        }
        status = 64;
    }
    else {
        desc = "Message sent to " + tpname + " successfully.";
    }
    if (trace.isDebug()) {
        trace.debug(desc);
    }
    return status;
  }  
  
  protected void sendErrorNotifyAlert(IBMsgReplyContext msgCxt, BCTrace trace) {

		// The MDN fields are copied from the reply context into this handler before the alert,
		// which is sent as an acknowledgement in the ACK_TO_TP state.
		mMDNReceipt = msgCxt.getMDNReceipt();
		mMDNResponseFile = msgCxt.getMDNResponseFile();
		mMDNSigned = msgCxt.getMDNSigned();
		mMDNType = msgCxt.getMDNType();
		mMDNTransport = msgCxt.getMDNTransport();

		// Smart-route information is fetched with a null first argument and passed to the alert
		// along with the MDN details.
		IDecision smartIdData = mService.getSmartRouteInformation(null, trace);
		String desc = "Acknowledgement sent to Trading Partner.";
		String state = "ACK_TO_TP";

		DebugAdvisoryUtil.sSendMDNErrorResponseAlert(msgCxt, state, desc, mMDNReceipt, mMDNSigned,
			mMDNType, mMDNTransport, mMDNResponseFile, smartIdData, trace);
      
  }  
}
