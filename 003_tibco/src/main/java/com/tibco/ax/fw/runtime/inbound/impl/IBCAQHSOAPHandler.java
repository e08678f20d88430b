package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.caqh.mime.util.CAQHErrorObject;
import com.tibco.ax.fw.caqh.soap.ICAQHSOAPRequestObject;
import com.tibco.ax.fw.caqh.soap.inbound.CAQHIBSOAPMessage;
import com.tibco.ax.fw.caqh.soap.inbound.CAQHSOAPRequest;
import com.tibco.ax.fw.caqh.soap.inbound.CORE2AbstractSOAPProcessor;
import com.tibco.ax.fw.cfg.common.BCCAQHMessageEnvelopeConstants;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTLogUtil;
import com.tibco.ax.fw.naesb.util.ErrorMessageFormatter;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.MessageException;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessageAccess;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLog;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLogUtil;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang.StringUtils;

/**
 * Inbound HTTP handler for CAQH SOAP messages. It parses the SOAP envelope, records partners and
 * header fields in the message context's CAQH map, and builds the synchronous reply or error
 * response.
 */
public class IBCAQHSOAPHandler extends IBHTTPHandler {
	
	/**
	 * Set by prepareSyncReceipt and read by later steps such as checkBatchRealTime and
	 * generateSyncReply, so those steps must run after it. Being transient, it is not carried
	 * through Java serialization.
	 */
	transient  CORE2AbstractSOAPProcessor mProcessor = null;
	private static final long serialVersionUID = 5440100197536238273L;

	
	/**
	 * Constructor.
	 * @param service - an IBMSHService object representing the current inbound 
	 * communication instance.
	 */
	public IBCAQHSOAPHandler(IBMSHService service)
	{
		super(service);
		// Flags the context as CAQH with the SOAP_WSDL message type, so code shared with other
		// CAQH transports takes the SOAP path.
		mMessageContext.setCAQHMessage(true);
		mMessageContext.setCAQHMessageType(BCCAQHMessageEnvelopeConstants.SOAP_WSDL);
	}
	
	/**
	 * Must run before any step that logs. mIBLogger and the cached status constants are read by
	 * validateMessage, prepareSyncReceipt and handleDMZConfirmation.
	 */
	public void setupLogging(MessageContext msgCxt, BCTrace trace)
	{
        // Get a unique transaction context attached to the current message instance
		msgCxt.createTransactionContext(trace);
		
		// Get a logger based on the current message instance's transaction context.
        mIBLogger = new BCEDIINTLog(msgCxt);
        // Fetch and cache the status values from the logger.
        mLoggerErrorStatus = mIBLogger.getErrorStatusConstant();
        mLoggerPendingStatus = mIBLogger.getPendingStatusConstant();
        mLoggerSecurityErrorStatus = mIBLogger.getSecurityErrorStatusConstant();
        mLoggerCompletedStatus = mIBLogger.getCompletedStatusConstant();
	}
	/**
	 * Validate that the current in-bound message is compliant to the protocol's message structure/schema.
	 * @param execStateID - the application generated parameter used to resume this application
	 * step.
	 * @param prevHints - the internal hints indicating the application processing steps performed for the
	 * current message up to and including the current step.
	 * @param trace - the application-level trace context.
	 * @return boolean - true if the message could be extracted and processed further.
	 */
	@Override
	public boolean validateMessage(String execStateID, int prevHints, BCTrace trace)
	{
	   int status = 8;
	   String taskName = "IBCAQHSOAPHandler.validateMessage: ";
	   if( trace.isDebug() )
		   trace.debug(taskName + "entered...");

       BusinessMessage bmsg = mMessageContext.getBusinessMsg();
       
       // Initialize the error logging
	   try {
	       // If this fails there is no logger, so the 500 reply below is built and reported
	       // through the trace only.
	       setupLogging(mMessageContext, trace);
	   } catch (Exception ex) {
	       // In case of such error, just return back 500
	       SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext, "500", "Error processing message.");
		   mService.setSyncReply(reply);
           String msg = "Error in inbound message causing logging initialization problem in CAQH-MIME transport handler. Returning HTTP error 500.";
		   trace.error(msg);
           trace.trace(ex);
           bmsg.setIBMessageError(true);
	       // Flush the current trace's buffer.
	       resetTrace(trace, taskName, true);
	       return false;
	   }
       
	   // Extracts data from the message context
       Object caqh_msg = null;
       // Raw data is extracted only when nothing was preprocessed. Otherwise caqh_msg stays null
       // and is passed on as null.
       if (mPreProcessedMsg == null) {
    	   caqh_msg = MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, trace);
    	   if (caqh_msg == null) {
    		   bmsg.setIBMessageError(true);
    		   String errMsg = "Error extracting inbound CAQH SOAP message.";
    	       trace.error(errMsg);
               
    	       // Create error summary for the immediate processing steps.
               BCEDIINTLogUtil.logErrorSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext, "500", "CAQH_SOAP_UNPACKAGE_MSG",
                       errMsg, mService.getSmartRouteInformation(null, trace), trace);
               
               //     Create the HTTP response to the server.
               errMsg = "Returning HTTP error 500 for error while processing message.";
    	       SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext, "500", "Error processing message");
    	       mService.setSyncReply(reply);
    	       String replyInfo = reply.getHeaders();
               
    	       // Log the response that we sent over for the subsequent processing steps.
               EDIINTLogUtil.logMessage(mIBLogger, mLoggerErrorStatus, "CAQH_SOAP_RESPONSE_MSG",
               		  errMsg, replyInfo, trace);
               
    	       resetTrace(trace, taskName, true);
    	       return false;
    	   }
    	   
       }
	   
       if( trace.isDebug() )
    	   trace.debug(taskName + "CAQH SOAP message received. Preparing synchronous response ...");
       // The preprocessed flag is set before the receipt is prepared, even if that step later
       // reports an error.
       bmsg.setIBMessagePreprocessed();

      	   
       // prepareSyncReceipt returns 8 on success and 66 on error. The trace buffer is flushed only
       // for the error value.
       int retcode = prepareSyncReceipt(execStateID, prevHints, trace, caqh_msg);

       if( retcode == 8 )
           resetTrace(trace, taskName, false);
       else
           resetTrace(trace, taskName, true);
       
       // Returns true even when prepareSyncReceipt failed. In that case a 500 reply may already be
       // set, and checkBatchRealTime keeps any reply it finds.
       return true;
	}

	
	/**
	 * This is an optional application step in response to the inbound message that is defined 
	 * between validateMessage() and preprocesMSH().  This allows the 
	 * MSG_SVC_INSTANCE.PREPROCESSED flag to be set at the desired time to indicate the completion
	 * of the message validation step performed in validateMessage().
	 * @param execStateID - the application generated parameter used to resume this application
	 * step.
	 * @param prevHints - the internal hints indicating the application processing steps performed for the
	 * current message up to and including the current step.
	 * @param trace - the application-level trace context.
	 * @return int - the status hints for the current step.
	 */
	@Override
	public int createAndSetSyncReply(String execStateID, int prevHints, BCTrace trace)
	{
	   int status = 8;
	   String taskName = "IBCAQHSOAPHandler.createAndSetSyncReply: ";
	   if( trace.isDebug() )
		   trace.debug(taskName + "entered...");

       if( trace.isDebug() )
    	   trace.debug(taskName + "CAQH SOAP message received. Preparing synchronous response ...");
       BusinessMessage bmsg = mMessageContext.getBusinessMsg();
       bmsg.setIBMessagePreprocessed();

       // The returned hints are 8 OR'd with retcode. For example, 2 gives 10, 66 gives 74, and 8 |
       // 0x40 = 72 stays 72.
       int retcode = checkBatchRealTime(execStateID, prevHints, trace);
       if( retcode == 8 )
           resetTrace(trace, taskName, false);
       else
           resetTrace(trace, taskName, true);
       
       status |= retcode; 

	   
	   return status;
	}

	/**
	 * Decides the reply for a parsed message. It relies on prepareSyncReceipt having set
	 * mIBMimeMessage to a CAQHIBSOAPMessage and mProcessor. Returns 66 on errors, 2 for batch or
	 * anonymous warnings, and 8 for real time, with 0x40 added for pull requests on the non-error
	 * paths.
	 */
	protected int checkBatchRealTime(String execStateID, int prevHints, BCTrace trace){
		int status = 8;
		HashMap errorInfo = null;
		
		// A reply set earlier, such as the 500 from prepareSyncReceipt, is kept as is and no
		// second reply is built.
		if(mService.getSyncReply()!=null){
			status = 66;
			return status;
		}
		ICAQHSOAPRequestObject msg = ((CAQHIBSOAPMessage)mIBMimeMessage).getCAQHMessage();
		Map<String,String> caqhMap = mMessageContext.getCaqhMap();
		
		String msgDesc = "CAQH SOAP message has processing ";
		String transportFlavor = mService.getMsgServiceType();
		
		boolean bPullRequest = false;
		// msg is dereferenced here, so getCAQHMessage must return a non-null object on every path
		// that reaches this step.
		if(msg.getMessageType().equals("pull_request")){
			bPullRequest = true;
		}
		
		// Handle lower-level warnings by setting msg as OK for anonymous endpoints.
		if(("HTTPSCA".equals(transportFlavor) && !mProcessor.isAuthenticated()) && msg != null){
			if(msg.isError()){
				msg.isError(false);
			}
			msgDesc = msgDesc + " warnings due to "+ msg.getErrorCode()+ " "+ msg.getErrorMessage() ;
			
		}
		// if message is in error, no need to set peek. However in case of AAA messages,
		// we'll not process this message further by setting it as error.
		if( msg != null && msg.isError() || mMessageContext.getMsgFailed()) {
           String statusCode = "200";
           String statusMsg = "OK";
           String errorCode = msg.getErrorCode();
           String errorMsg = msg.getErrorMessage();
           // A module failure takes precedence. The HTTP status comes from the exception, while
           // the CAQH error code and text come from the CAQH map, where modules put them.
           if( mMessageContext.getMsgFailed()){
        	   MessageException e = mMessageContext.getException();
               statusCode = e.getErrorCode();
               statusMsg = e.getMessage(); 
               // Errors from modules shall be inside SOAP payload.
           	errorCode = caqhMap.get("ErrorCode");
           	errorMsg = caqhMap.get("ErrorMessage");
        	   msgDesc = msgDesc + " errors ";
        	   status  = 66;
           }
           else if (!mProcessor.isAuthenticated()){
        	   msgDesc = msgDesc + " warnings ";
        	   status  = 2;
        	   if("HTTP".equals(transportFlavor) || "HTTPS".equals(transportFlavor)){
                  msgDesc = msgDesc + " errors ";
                  status  = 66;
              }
             if(bPullRequest)
                	 status  = 66;
           }
           else {
        	   msgDesc = msgDesc + " errors ";
        	   status  = 66;
           }
          // Updating data in MessageContext
    	    caqhMap.put("PayloadType", "CoreEnvelopeError");
    	    caqhMap.put("PayloadID",msg.getPayloadID());
    	    caqhMap.put("ProcessingMode", msg.getProcessingMode());
    	    caqhMap.put("TimeStamp", msg.getTimeStamp());
    	    // Sender and receiver are swapped because the error envelope goes back to the original
    	    // sender.
    	    caqhMap.put("SenderID", msg.getReceiverID());
    	    caqhMap.put("ReceiverID", msg.getSenderID());
    	    caqhMap.put("CORERuleVersion",msg.getCORERuleVersion());
   			caqhMap.put("ErrorCode", errorCode);
   			caqhMap.put("ErrorMessage", errorMsg);   			
   			
   			// Generate Error Response to be sent back to partner
           try {
           	BufferedFileInputStream bfis = null;
           	// A SOAP fault is returned as is, with status 500. Otherwise an error envelope is
           	// built and statusCode keeps its value from above, 200 unless a module failed.
           	if(mProcessor.getSOAPFault()){
           		bfis = mProcessor.getFault();
           		statusCode = "500";
           		statusMsg = "Internal Server Error";
           	}
           	else
           		bfis = mProcessor.createResponse(null);
           	 // Create HTTP Reply object
                Hashtable headers = new Hashtable();
                // Add header info
                headers.put("Content-Type", mMessageContext.getBusinessMsg().getMessage().getContentType());
               
                SyncReply reply = new SyncReply(statusCode, statusMsg, mMessageContext, headers);
                Object response = (Object)bfis.toString();
                // Add the message response object.
                reply.setReplyMsg(new MessageData(response));
           		msgDesc = msgDesc + "due to ErrorCode: " + errorCode + ", ErrorMsg: " + errorMsg;
           		// The logged text is the reply headers, a blank line, then the body.
           		StringBuffer sb = new StringBuffer(reply.getHeaders());
           		sb.append("\r\n");
           		sb.append(response);
           		EDIINTLogUtil.logMessage(mIBLogger, "ERROR", "CAQH_SOAP_RESPONSE_MSG", msgDesc, sb.toString(), trace);
           		mService.setSyncReply(reply);
           }
           catch(Exception e){
               trace.error(e);
                EDIINTLogUtil.logMessage(mIBLogger,"ERROR", "CAQH_SOAP_UNPACKAGE_MSG", "CAQH SOAP Message has parsing errors in creating response", null,trace);
            }
           // Error paths return before the 0x40 pull-request bit is added.
           return status;
       }
		
		else if(mMessageContext.isCAQHBatch()){
   				// Batch requests are answered at once with a header-only envelope, with sender and
   				// receiver swapped as in the error path.
   				caqhMap.put("PayloadID",msg.getPayloadID());
   				caqhMap.put("ProcessingMode", msg.getProcessingMode());
   				caqhMap.put("TimeStamp", msg.getTimeStamp());
   				caqhMap.put("SenderID", msg.getReceiverID());
   				caqhMap.put("ReceiverID", msg.getSenderID());
   				caqhMap.put("CORERuleVersion",msg.getCORERuleVersion());
   				SyncReply reply = generateSyncReply(msg, errorInfo, trace, msg.getSenderID());
   				// Set SyncReply
   				mService.setSyncReply(reply);
   			    
   				// The CAQH type and payload ID are recorded on the transaction context for later
   				// audit.
   				mMessageContext.getCurrentTransactionContext().setCAQHType(mMessageContext.getCAQHMessageType());
   				mMessageContext.getCurrentTransactionContext().setCAQHPayloadID(msg.getPayloadID());
   				
   				status = 2;
       }
		else{
			// Real-time requests get no reply here, and status stays 8.
			mMessageContext.getCurrentTransactionContext().setCAQHType(mMessageContext.getCAQHMessageType());
			mMessageContext.getCurrentTransactionContext().setCAQHPayloadID(msg.getPayloadID());
			
		}
		// For example, a batch pull returns 2 | 0x40 = 66, and a real-time pull returns 8 | 0x40 =
		// 72.
		if(msg.getMessageType().equals("pull_request"))
			status |= 0x40;
       return status;
      
	}
	
	/**
	 * Parses the request, wraps it as a MIME-style message, resolves partners and fills the CAQH
	 * map. Returns 8 on success and 66 once an error reply or advisory has been issued.
	 */
	protected int prepareSyncReceipt(String execStateID, int prevHints, BCTrace trace, Object caqh_msg)
	{
	   int status = 8;
	   

	   BusinessMessage bmsg = mMessageContext.getBusinessMsg();

       HashMap errorInfo = null;
       String taskName = "IBCAQHSOAPHandler.prepareSyncReceipt: ";
       if( trace.isDebug() )
      	   trace.debug(taskName + "entered...");

       if( errorInfo == null ) {
           // Parse the CAQH SOAP request
           try {
        	   InputStream is = null;
        	   // Only byte[] and InputStream are handled. Any other type, including null, leaves
        	   // is as null.
        	   if(caqh_msg instanceof byte[])
        		   is = new ByteArrayInputStream((byte[])caqh_msg);
        	   else if(caqh_msg instanceof InputStream)
        		   is = (InputStream)caqh_msg;
        	   // A parse failure below is only logged. mProcessor keeps its previous value, and
        	   // wrapping is still attempted.
        	   mProcessor = 
        		      CORE2AbstractSOAPProcessor.parse((IBMessageContext)mMessageContext, is);
        	
           }
           catch (Exception e) {
               trace.error(e);
               EDIINTLogUtil.logMessage(mIBLogger,"ERROR", "CAQH_SOAP_UNPACKAGE_MSG", "CAQH SOAP Message has parsing errors ", caqh_msg,trace);
           }
           // convert to MIME MSG so as to re-use existing code
           try{
            // Wrapping lets the existing MIME handler code work on the SOAP request. A failure
            // here becomes errorInfo and leads to the 500 branch at the bottom.
            mIBMimeMessage = new CAQHIBSOAPMessage(caqh_msg, mService.getMsgServiceType(), mDocumentId, mMessageContext, mProcessor);
            mIBMimeMessage.initMessage(mIBLogger, trace, null);
           } catch ( Exception e ) { 
              bmsg.setIBMessageError(true);
              String generalMsg = "Error parsing request from Trading Partner. ";
              errorInfo = createErrorInfo(e, generalMsg, taskName, trace);
           }
       }

       if( null == errorInfo ) {            
    	   IConfigReader reader = mMessageContext.getConfigReader();
           // req_obj is null whenever parsing left no processor.
           ICAQHSOAPRequestObject req_obj = mProcessor != null ? mProcessor.getRequestObject() : null;
           if(null != req_obj && !mProcessor.getSOAPFault()) {
        	     // Both partner profiles must resolve, because their names are read a few lines
        	     // below.
        	     mFromPartner = reader.getProfileByName(req_obj.getSenderID());
        	     mToPartner = reader.getProfileByName(req_obj.getReceiverID());
        	    
        	     mMessageContext.setFromPartner(mFromPartner);
        	     mMessageContext.setToPartner(mToPartner);
        	     
        	     mMessageContext.setPayloadID(req_obj.getPayloadID());
            
        	   AuditTransactionContext auditContext = mMessageContext.getAuditContext();
        	   auditContext.setTPName(mFromPartner.getName());
        	   auditContext.setHostName(mToPartner.getName());
            
        	   // Get the CAQH Map from Pipeline
        	   Map<String,String> caqhMap = mMessageContext.getCaqhMap();
        	   // Adding the retrieved header elements to the message context.
        	   caqhMap.put("ProcessingMode", req_obj.getProcessingMode());
        	   caqhMap.put("PayloadID", req_obj.getPayloadID());
        	   caqhMap.put("PayloadType", req_obj.getPayloadType());
        	   // Logs the received request as header lines, a blank line, then the SOAP message.
        	   // Failures are ignored so that logging never stops processing.
        	   try{
        		   BufferedFileOutputStream bfos = new BufferedFileOutputStream();
        		   SOAPMessage msg = mProcessor.getSOAPMessage();
        		   MimeHeaders hdrs = msg.getMimeHeaders();
        		   Iterator hdrsIter = hdrs.getAllHeaders();
        		   while(hdrsIter.hasNext()){
        			   MimeHeader hdr = (MimeHeader)hdrsIter.next();
        			   bfos.write(hdr.getName().getBytes());
        			   bfos.write(": ".getBytes());
        			   bfos.write(hdr.getValue().getBytes());
        			   bfos.write("\r\n".getBytes());
        		   } 
        		   bfos.write("\r\n".getBytes());
        		   msg.writeTo(bfos);
        		  
        		   EDIINTLogUtil.logMessage(mIBLogger,"PENDING", "CAQH_SOAP_UNPACKAGE_MSG", "CAQH SOAP Message received from Partner "+req_obj.getSenderID(), new BufferedFileInputStream(bfos), trace);
        		}
        	   catch(Exception e){
        	   
        	   }
        	   // AAA error handling
        	   if(!mProcessor.isAuthenticated()){
        		   caqhMap.put("ErrorCode", req_obj.getErrorCode());
        		   caqhMap.put("ErrorMessage", req_obj.getErrorMessage());
        	   }
        	   // From here the business message holds the request payload instead of the SOAP
        	   // envelope.
        	   mMessageContext.getBusinessMsg().setMessage(new MessageData(req_obj.getContent()));
           }
           else{
        	   // This branch may run without a processor. A fault gets only a
        	   // log entry and an advisory, and checkBatchRealTime later sends the fault itself.
        	   // Other failures get an immediate 500 reply.
        	   if(mProcessor != null && mProcessor.getSOAPFault()){
        		   try{
		        		   BufferedFileOutputStream bfos = new BufferedFileOutputStream();
		        		   SOAPMessage msg = mProcessor.getSOAPMessage();
		        		   MimeHeaders hdrs = msg.getMimeHeaders();
		        		   Iterator hdrsIter = hdrs.getAllHeaders();
		        		   while(hdrsIter.hasNext()){
		        			   MimeHeader hdr = (MimeHeader)hdrsIter.next();
		        			   bfos.write(hdr.getName().getBytes());
		        			   bfos.write(": ".getBytes());
		        			   bfos.write(hdr.getValue().getBytes());
		        			   bfos.write("\r\n".getBytes());
		        		   } 
		        		   bfos.write("\r\n".getBytes());
		        		   msg.writeTo(bfos);
		        		   String errMsg = "Error extracting inbound CAQH SOAP message." + (req_obj != null ? req_obj.getErrorMessage() : "");
		        		   EDIINTLogUtil.logMessage(mIBLogger, "ERROR", "CAQH_SOAP_UNPACKAGE_MSG", errMsg, new BufferedFileInputStream(bfos), trace);
		        		   
		        		   AdvisoryUtil.sSendErrorAdvisory((IBMessageContext)mMessageContext, "500", "CAQH_SOAP_UNPACKAGE_MSG",
		        				   errMsg, mService.getSmartRouteInformation(null, trace), trace);
        		   } catch(Exception e){
        			   
        		   }
        	   }
        	   else{
	               // Log the problem. However, we need to continue the processing all the way to the smart
	               // router to get the correct error information.
	        	   String errMsg = "Error extracting inbound CAQH SOAP message.";
	        	   trace.error(errMsg);
	               
	        	   // Create error summary for the immediate processing steps.
	               BCEDIINTLogUtil.logErrorSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext, "500", "CAQH_SOAP_UNPACKAGE_MSG",
	                       errMsg, mService.getSmartRouteInformation(null, trace), trace);
	               
	               //     Create the HTTP response to the server.
	               errMsg = "Returning HTTP error 500 for error while processing message.";
	        	   SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext, "500", "Error processing message");
	        	   mService.setSyncReply(reply);
	        	   String replyInfo = reply.getHeaders();
	               
	        	   // Log the response that we sent over for the subsequent processing steps.
	               EDIINTLogUtil.logMessage(mIBLogger, mLoggerErrorStatus, "CAQH_SOAP_RESPONSE_MSG",
	               		  errMsg, replyInfo, trace);
        	   }
        	// Both the fault and non-fault cases report 66.
        	status = 66;
           }
           
       }
       else {
          // Log the problem. However, we need to continue the processing all the way to the smart
          // router to get the correct error information.
    	   String errMsg = "Error extracting inbound CAQH SOAP message.";
    	   trace.error(errMsg);
          
    	   // Create error summary for the immediate processing steps.
          BCEDIINTLogUtil.logErrorSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext, "500", "CAQH_SOAP_UNPACKAGE_MSG",
                  errMsg, mService.getSmartRouteInformation(null, trace), trace);
          
          //     Create the HTTP response to the server.
          errMsg = "Returning HTTP error 500 for error while processing message.";
    	   SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext, "500", "Error processing message");
    	   mService.setSyncReply(reply);
    	   String replyInfo = reply.getHeaders();
          
    	   // Log the response that we sent over for the subsequent processing steps.
          EDIINTLogUtil.logMessage(mIBLogger, mLoggerErrorStatus, "CAQH_SOAP_RESPONSE_MSG",
          		  errMsg, replyInfo, trace);
          status = 66;

       }


	   return status;
	}
	
	
	/**
	 * Handles subclass specific DMZ Confirmation processing. Called from the base class.
	 */
	@Override
	public boolean handleDMZConfirmation(String execStateID, int prevHints, BCTrace trace) {
	    	
			// Maps the DMZ delivery result to the log status and the return value. It returns
			// false when the response could not be confirmed as delivered.
			String errorMsg = null;
			boolean failed = true;
			Confirmation dmzConfirmation = mService.getDMZConfirmation();
			Map<String, String> caqhMap = mMessageContext.getCaqhMap();
	    	ICAQHSOAPRequestObject msg = ((CAQHIBSOAPMessage)mIBMimeMessage).getCAQHMessage();
			boolean bPullRequest = false;
			if(msg.getMessageType().equals("pull_request")){
				bPullRequest = true;
			}
			
			String processMode = caqhMap.get("ProcessingMode");
			// Real-time messages may arrive without any DMZ confirmation, and that case is treated
			// as success.
			boolean bCAQHRealTimeMessage = processMode != null && processMode.equals("RealTime");

			if (dmzConfirmation != null) {
				if (!"200".equals(dmzConfirmation.getMsgCode())) {
					errorMsg = "Error sending response to partner. Details: " + dmzConfirmation.getMsg();
				} 
				else {
					failed = false;
				}
			} 
				else {
					if(!bCAQHRealTimeMessage){
					errorMsg = "Error sending response to partner. Details: No confirmation received from DMZ.";
					} else {
						failed = false;
					}
				}

			// Pull requests end as completed, others as pending. Any failure below overrides this
			// with the error status.
			String status = bPullRequest ? mLoggerCompletedStatus : mLoggerPendingStatus;
			boolean ackError = mMessageContext.getMsgFailed();
			if(ackError || failed) {
			    // A failed confirmation marks the whole message as failed, not just this step.
			    mMessageContext.setMsgFailed(true);
			    status = mLoggerErrorStatus;
			}
			
	        IDecision smartIdData = mService.getSmartRouteInformation(null, trace);
	        
	        String state = "ACK_TO_TP";
			if (errorMsg != null) {
				trace.error(errorMsg);
	            BCEDIINTLogUtil.logErrorSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext, 
	                    "699", state,
	                    errorMsg, smartIdData, trace);
			} else {
				// A successful real-time delivery is not logged here.
				if(!bCAQHRealTimeMessage){
					String desc = "CAQH SOAP Response sent to Trading Partner.";
					EDIINTLogUtil.logStatus(mIBLogger, status, state, desc,
								trace);
				}
			}
			return !failed;
	}

	
	/**
	 * Generate SyncReply object if a response is necessary.
	 */
	protected SyncReply generateSyncReply(ICAQHSOAPRequestObject messageObject, HashMap errorInfo, 
			BCTrace trace, String tpName) {
		// Only a CAQHSOAPRequest gets a body. If errorInfo is null, or its keys are missing, the
		// status is 200 OK.
		String taskName = "IBCAQHSOAPHandler.generateSyncReply: ";
		if(trace.isDebug())
			trace.debug(taskName + "entered...");
		SyncReply reply = null;
		Map<String,String> caqhMap = mMessageContext.getCaqhMap();
		String statusCode = null;
		String statusMsg = null;
		if (errorInfo == null) {
			statusCode = "200";
			statusMsg = "OK";
		} 
		else		
		{
			statusCode = (String)errorInfo.get("Caqh-error_code");
			if( null == statusCode )
				statusCode = "200";
			statusMsg = (String)errorInfo.get("Caqh-error_description");

			if( null == statusMsg )
				statusMsg = "OK";
		}
		String checksum = null;
		// Generate Success Response to be sent back to partner
		String contentType = "multipart/form-data";
		
		// Extract the content of the request
        Hashtable headers = new Hashtable();
        MessageData msgData = null;
        Object response = null;
        String statusDesc = "CAQH SOAP Response packaged successfully.";
        
		if(messageObject instanceof CAQHSOAPRequest){
			try {
				List<ISFMessage> messages = null;
				// Pull request
				if(messageObject.getMessageType().equals("pull_request")){
					try{
						messages = getSFMessages(messageObject);
						// getSFMessages must return a list, not null. An empty list still gets a
						// 200 envelope with PayloadLength 0 and an explanatory ErrorMessage.
						if( messages.size() <= 0) { // Empty SF
							caqhMap.put("PayloadLength", "0");
		    			   caqhMap.put("ErrorMessage", "No Payload available for payloadType "+messageObject.getPayloadType());
		    			   BufferedFileInputStream bfis = mProcessor.createResponse(null);
		    			   response = (Object)bfis.toString();
		    			   // Add the message response object.
	       			   	   msgData = new MessageData(response);
		    			   statusDesc = "CAQH SOAP Response does not have any payload available to be sent back for payloadType "+messageObject.getPayloadType();
		    			   
						   headers.put("Content-Type", mMessageContext.getBusinessMsg().getMessage().getContentType());
						   
		    			}
		    			else{
		    			   long length = getCombinedPayloadLength(messages);
			    		   // The length is the sum of attachment sizes. For example, attachments
			    		   // of 100 and 250 bytes give "350".
			    		   caqhMap.put("PayloadLength", String.valueOf(length));
			    		   // Getting the SF Payload
			    		   BufferedFileInputStream bfis = mProcessor.createResponse(getCombinedPayload(messages));
			    		   response = (Object)bfis.toString();
	       			   	   // Add the message response object.
	       			   	   msgData = new MessageData(response);
		                   headers.put("Content-Type", mMessageContext.getBusinessMsg().getMessage().getContentType());
		                  			        		           
			        	   updateAuditDownload(messages, trace);
			        	   removeSFMessages(messages);
		    			}
		    		}
			    	catch(Exception e){
			    		// On failure msgData stays null, so the reply still goes out with its
			    		// status code but without a body.
			    		statusDesc = "CAQH SOAP Response could not be created for payloadType "+messageObject.getPayloadType();
		    			
			    	}
				}
				else if(messageObject.getMessageType().equals("pull_request")){
					// Check if there is any payload for this payloadType
					try{
		    			if( messages.size() > 0 ) {
		    				// Fetch the message data from DSA.
		    				ChecksumStream cis = getCombinedPayload(messages);
		    				BufferedFileInputStream is = cis.getStream();
		    				checksum = cis.getCheckSum();

		    				if( is.isSwitchedToFile() ) {
		    					new File(is.getFileName());
		    				}
		    				else {
		    					StringBuilder sb = new StringBuilder();
		    					int r = -1;
		    					char[] ch = new char[4096];
		    					while ((r = is.read(ch)) != -1) {
		    						sb.append(ch, 0, r);
		    					}

		    				}

		    				updateAuditDownload(messages, trace);
		    				removeSFMessages(messages);
		    			}
		    		
		    		}
			    	catch(Exception e){
			    		
		    			
			    	}
				}
		    	else{
		    			// Non-pull requests get an envelope built without a payload, using the
		    			// request's Content-Type.
		    			BufferedFileInputStream bfis = mProcessor.createResponse(null);
		    			response = (Object)bfis.toString();
		    			   // Add the message response object.
		    			msgData = new MessageData(response);
					    headers.put("Content-Type", mMessageContext.getBusinessMsg().getMessage().getContentType());
					    
		    	}
		        if( statusCode.equalsIgnoreCase("200") ) {
		        }
			}
			catch(Exception e){	
				trace.error(e);
				statusCode = "500";
				statusMsg = "Internal Server Error";
				statusDesc = "CAQH SOAP Response could not be created for payloadType "+messageObject.getPayloadType();
				
			}
		
		}
		// A request that is not a CAQHSOAPRequest still gets a reply, but with no body and no
		// Content-Type header.
		reply = new SyncReply(statusCode, statusMsg, mMessageContext, headers);
		
		if (msgData!= null)
			reply.setReplyMsg(msgData);
		StringBuffer sb = new StringBuffer(reply.getHeaders());
		sb.append("\r\n");
		sb.append(response);
		String logMsg = logSyncReceipt(messageObject, mMessageContext.getFromParticipantName(), (Object)sb.toString(), reply, taskName, statusDesc, trace);
   		if(trace.isDebug())
   			trace.debug(taskName + logMsg);
   		return reply;
       
	}     
	
	/**
	 * Logs the reply as PENDING when its status code is "200", and as ERROR otherwise.
	 */
	public String logSyncReceipt(ICAQHSOAPRequestObject messageObject, String tpName, 
			 Object receipt, SyncReply reply, String taskName, String description, BCTrace trace) {
	
			 String status = "PENDING";
			 String msgType = null;
			 msgType = "CAQH SOAP message ";
			 StringBuffer msgbuf = new StringBuffer(description);
			 if( !reply.getStatusCode().equals("200") )
	           status = "ERROR";
			 
	       EDIINTLogUtil.logMessage(mIBLogger, status, "CAQH_SOAP_RESPONSE_MSG", msgbuf.toString(), receipt, trace);
			 
			 return msgbuf.toString();
			 }
	
	/**
	 * This is an optional application step in response to the inbound message and occurs after createAndSetSyncReply().
	 * @param execStateID - the application generated parameter used to resume this application
	 * step.
	 * @param prevHints - the internal hints indicating the application processing steps performed for the
	 * current message up to and including the current step.
	 * @param trace - the application-level trace context.
	 * @return int - the status hints for the current step.
	 */
	@Override
	public int setAsyncReplyContext(String execStateID, int prevHints, BCTrace trace)
	{
	   // No asynchronous reply context is needed for CAQH SOAP, so the step only returns 8.
	   int status = 8;
	   return status;
	}

	/**
	 * This is an optional application step in response to the inbound message and occurs after setAsyncReplyContext().
	 */
	@Override
	public int postprocessMSH(String execStateID, int prevHints, BCTrace trace)
	{
	   // No post-processing is needed for CAQH SOAP, so the step only returns 8.
	   int status = 8;
	   return status;
	}
	
	/**
	 * An EDIINTException supplies its own error map. Any other exception is wrapped with code
	 * "699" and stage "UNPACKAGE_MSG".
	 */
	private HashMap createErrorInfo(Exception e, String generalMsg, String taskName, 
			BCTrace trace) {
		HashMap errorInfo = null;

		if (e instanceof EDIINTException) {
			errorInfo = ((EDIINTException) e).getErrorInfo();
	        
		} else {
			String errMsg = generalMsg + e.getMessage();

			    ErrorMessageFormatter.format("EEDM999");
			    errorInfo = CAQHErrorObject.createError(errMsg,
			        				"UNPACKAGE_MSG", "699", taskName, null, false);
		}
		return errorInfo;
	}

    /**
     * Selects stored messages for a pull. An empty protocol, receiver or sender adds no condition,
     * which widens the query. The requester's ReceiverID is matched to T.HOSTNAME and its SenderID
     * to T.TPNAME.
     */
    private List<ISFMessage> getSFMessages(ICAQHSOAPRequestObject messageObject) throws Exception {
	   ISFMessageAccess access = SFMessageAccess.getInstance();
	   Criteria criteria = new Criteria();
   		
	   criteria.addCondition(1, new Condition("M.TRANS_ID", 8, "T.TRANS_ID"));
	   if( !StringUtils.isEmpty(mMessageContext.getProtocolName()) ) {
		   criteria.addCondition(1, new Condition("PROTOCOL_NAME", 0, 
					mMessageContext.getProtocolName()));
	   }
	   if( !StringUtils.isEmpty(messageObject.getReceiverID()) ) {
		   criteria.addCondition(1, new Condition("T.HOSTNAME", 0, 
					messageObject.getReceiverID()));		   
	   }
	   if( !StringUtils.isEmpty(messageObject.getSenderID()) ) {
		   criteria.addCondition(1, new Condition("T.TPNAME", 0, 
		    messageObject.getSenderID()));
		   
	   }

       if( !StringUtils.isEmpty(messageObject.getPayloadType()) ) {
    	   String protocol = mMessageContext.getProtocolName();
           RuntimeExtension ext = RuntimeExtension.sFetchExtension(protocol);
           String[] payloadTypes =  ext.getNextActionType( messageObject.getProcessingMode(), messageObject.getPayloadType(),
               	                    mMessageContext, TracerFactory.getTracer());
           String payloadType = null;
           Condition aux4 = null;
           // Only the first action type from each list is used. An empty list adds no condition.
           if( payloadTypes.length >= 1 ) {
        	   payloadType = payloadTypes[0];
               aux4 = new Condition("M.AUX4", 0,  payloadType);
           }
               
           payloadTypes =  ext.getGeneralAckActionType( messageObject.getProcessingMode(), messageObject.getPayloadType(),
                               mMessageContext, TracerFactory.getTracer());
           Condition aux5 = null;
           if( payloadTypes.length >= 1 ) {
           	payloadType = payloadTypes[0];
               aux5 = new Condition("M.AUX5", 0,  payloadType);
           }
           // When both action types exist, they are placed together in one sub-criteria of the
           // outer query instead of as two separate conditions.
           if(aux4 != null && aux5 != null) {
        	   Criteria subCriteria = new Criteria();
        	   subCriteria.addCondition(2, aux4);
        	   subCriteria.addCondition(2, aux5);
        	   criteria.addSubCriteria(1, subCriteria);
           }
           else {
               if( aux4 != null )
                   criteria.addCondition(1, aux4);
               if( aux5 != null )
                   criteria.addCondition(1, aux5);
           } 
       }
		   List<ISFMessage> messages = access.getMessagesWithAttachmentNoBin(criteria, true, -1);
       return messages;
   }
    
    /**
     * Concatenates every attachment payload in list order into one stream. A SHA-1 digest is
     * computed over the same bytes. The "SHA1" name is accepted by standard JDK providers.
     */
    private ChecksumStream getCombinedPayload(List<ISFMessage> messages) throws Exception {
		BufferedFileOutputStream bfos = new BufferedFileOutputStream();
		ISFMessageAccess access = SFMessageAccess.getInstance();
		String checksum = null;
		MessageDigest md = MessageDigest.getInstance("SHA1");
		for(ISFMessage message : messages){

			IMessageAttachment att = access.getAttachmentBin(message);
			InputStream attis = att.getPayloadAsStream();
			int r = -1;
			byte[] rbuff = new byte[4096];
			while ((r = attis.read(rbuff)) != -1) {
				bfos.write(rbuff, 0, r);
				md.update(rbuff,0,r);
			}
			attis.close();
		}
		byte[] digest = md.digest();
		StringBuffer sb = new StringBuffer();
	        for (byte val : digest) {
	            // Each byte becomes two upper-case hex digits, so 0x0A gives "0A". A 20-byte
	            // digest becomes 40 characters.
	            sb.append(String.format("%02X", val & 0xff));
	    }
	    checksum = sb.toString();
		BufferedFileInputStream bfis = new BufferedFileInputStream(bfos);
		return new ChecksumStream(bfis, checksum);

	}
    
    /**
     * Deletes each message from the store. It is called only after the response was built and the
     * audit updated.
     */
    private void removeSFMessages(List<ISFMessage> messages) throws Exception {
		ISFMessageAccess access = SFMessageAccess.getInstance();

		for(ISFMessage message : messages){
			access.removeMessage(message);
		}
	}
    
    /**
     * Pairs the combined payload stream with the hex SHA-1 digest of its bytes.
     */
    public static class ChecksumStream {
		BufferedFileInputStream bfis = null;
		String checksum = null;
		public ChecksumStream(BufferedFileInputStream is, String check ) {
			bfis = is;
			checksum = check;
		}
		public BufferedFileInputStream getStream() {
			return bfis;
		}
		public String getCheckSum() {
			return checksum;
		}
	}
    
    /**
     * Sums the sizes recorded on each message's attachments without reading any payload.
     */
    private long getCombinedPayloadLength(List<ISFMessage> messages) throws Exception {
		long leng = 0;
		SFMessageAccess.getInstance();
		for(ISFMessage message : messages){
			List<IMessageAttachment> attachments = message.getAttachments();
			for(IMessageAttachment att : attachments){
				leng += att.getPayloadSize();
			}
		}
		return leng;
	} 
    
    /**
     * Updates the audit record of each pulled message. This runs before the messages are removed.
     */
    private void updateAuditDownload(List<ISFMessage> messages, BCTrace trace) {
		ISFMessage message;
		for ( Iterator it = messages.iterator(); it.hasNext(); ) {
			 message = (ISFMessage)it.next();
			 
			mService.updateAuditForCAQH(message, trace);
		}
    }

    
}
