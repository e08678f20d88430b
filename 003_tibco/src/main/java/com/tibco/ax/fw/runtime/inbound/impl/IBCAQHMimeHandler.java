package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.caqh.mime.CAQHMimeRequest;
import com.tibco.ax.fw.caqh.mime.ICAQHMimeRequestObject;
import com.tibco.ax.fw.caqh.mime.inbound.CAQHIBMimeMessage;
import com.tibco.ax.fw.caqh.mime.util.CAQHErrorObject;
import com.tibco.ax.fw.caqh.mime.util.CAQHException;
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
import com.tibco.ax.fw.naesb.util.BoundaryGenerator;
import com.tibco.ax.fw.naesb.util.ErrorMessageFormatter;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.MessageException;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessageAccess;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLog;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLogUtil;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
  *   IBCAQHMimeHandler is the inbound handler for CAQH MIME
  *   (multipart/form-data) transport messages.
  */
public class IBCAQHMimeHandler extends IBHTTPHandler {
	/**
	 * This field holds the serialVersionUID attribute.
	 */
	private static final long serialVersionUID = -6039090195334303519L;

	/**
	 * Constructor.
	 * @param service {@link IBMSHService} object associated with this handler
	 */
	public IBCAQHMimeHandler(IBMSHService service){
		super(service);
		
		mMessageContext.setCAQHMessage(true);
		mMessageContext.setCAQHMessageType(BCCAQHMessageEnvelopeConstants.MIME);
	}
	
	/** 
	 * Setup log for the transport.  Log object is created and 
	 * appropriate logging constants are obtained.
	 * 
	 * @param msgCxt {@link MessageContext} object used for identifying setup information
	 * @param trace {@link BCTrace} object, which will be used for tracing
	 */
	public void setupLogging(MessageContext msgCxt, BCTrace trace) {
		msgCxt.createTransactionContext(trace);
		mIBLogger = new BCEDIINTLog(msgCxt);
		mLoggerErrorStatus = mIBLogger.getErrorStatusConstant();
		mLoggerPendingStatus = mIBLogger.getPendingStatusConstant();
		mLoggerSecurityErrorStatus = mIBLogger.getSecurityErrorStatusConstant();
		mLoggerCompletedStatus = mIBLogger.getCompletedStatusConstant();
	}
	
	/**
	 * This method is used to validate the message. It sets up logging,
	 * extracts the inbound CAQH MIME message and prepares the synchronous receipt.
	 * 
	 * @param execStateID {@link String} object with the execution state id,
	 *                    which will be used to track transactions 
	 * @param prevHints   integer value showing the previous handler's hints 
	 * @param trace       {@link BCTrace} object, which will be used for tracing
	 * @return boolean value denoting the success of the validation
	 */
	@Override
	public boolean validateMessage(String execStateID, int prevHints, BCTrace trace) {
		int status = 8;
		String taskName = "IBCAQHMimeHandler.validateMessage: ";		
		if (trace.isDebug ()) trace.debug(taskName + "entered...");
		

		BusinessMessage bmsg = mMessageContext.getBusinessMsg();
		try {
			setupLogging( mMessageContext, trace);
		} catch (Exception ex) {

			SyncReply reply = HandlerUtil.sCreateHTTPSyncReply( mMessageContext, "500", "Error processing message.");
			mService.setSyncReply(reply);

			String msg = "Error in inbound message causing logging initialization problem in CAQH-MIME transport handler. Returning HTTP error 500.";
			trace.error( msg );
			trace.trace( ex );

			bmsg.setIBMessageError(true);
			resetTrace(trace, taskName, true);		
			return false;
		}

		Object caqh_msg = null;
		if( mPreProcessedMsg == null ) {
			caqh_msg = MessageContextUtil.sExtractDataFromMessageContext( mMessageContext, false, trace );

			if( caqh_msg == null ) {

				bmsg.setIBMessageError(true);

				// log error - this is a bad message.
				String errMsg = "Error extracting inbound CAQH Mime message.";
				trace.error( errMsg );

				BCEDIINTLogUtil.logErrorSendAdvisory( mIBLogger, (IBMessageContext) mMessageContext, "500", "CAQH_MIME_UNPACKAGE_MSG", 
						errMsg, mService.getSmartRouteInformation( null, trace ), trace );


				// send back http 500
				errMsg = "Returning HTTP error 500 for error while processing message.";
				SyncReply reply = HandlerUtil.sCreateHTTPSyncReply( mMessageContext, "500", "Error processing message" );
				mService.setSyncReply(reply);

				String replyInfo = reply.getHeaders();
				EDIINTLogUtil.logMessage(mIBLogger, mLoggerErrorStatus, "CAQH_MIME_RESPONSE_MSG", errMsg, replyInfo, trace);
				
				resetTrace(trace, taskName, true);		
				return false;
			}
		}
		if (trace.isDebug ()) trace.debug(taskName + "CAQH MIME message received. Preparing synchronous response ...");				

		bmsg.setIBMessagePreprocessed();
		int retcode = prepareSyncReceipt(execStateID, prevHints, trace, caqh_msg);
		if(retcode==8)
			resetTrace(trace, taskName, false);
		else
			resetTrace(trace, taskName, true);		
		return true;
	}
	
	/**
	 * Creates and sets the sync reply in the service
	 * @param execStateID {@link String} object with the execution state id,
	 *                    which will be used to track transactions 
	 * @param prevHints   integer value showing the previous handler's hints 
	 * @param trace {@link BCTrace} object, which will be used for tracing
	 * @return integer
	 */
	@Override
	public int createAndSetSyncReply(String execStateID, int prevHints, BCTrace trace) {
		int status = 8;
		String taskName = "IBCAQHMimeHandler.createAndSetSyncReply: ";		
		if (trace.isDebug ()) trace.debug(taskName + "entered...");
		int retcode;
		
		if (trace.isDebug ()) trace.debug(taskName + "CAQH MIME message received. Preparing synchronous response ...");				

		BusinessMessage bmsg = mMessageContext.getBusinessMsg();
		bmsg.setIBMessagePreprocessed();

		retcode = checkBatchRealTime(execStateID, prevHints, trace);
		if(retcode==8)
			resetTrace(trace, taskName, false);
		else
			resetTrace(trace, taskName, true);		
		
		status |=retcode;
		return status;
	}
	
	protected int checkBatchRealTime(String execStateID, int prevHints, BCTrace trace) {
		int status = 8;	
		HashMap errorInfo = null;
		ICAQHMimeRequestObject msg = (mIBMimeMessage != null) ? ((CAQHIBMimeMessage)mIBMimeMessage).getCAQHMessage() : null;
		String taskName = "IBCAQHMimeHandler.checkBatchRealTime: ";
		Map<String, String> caqhMap = mMessageContext.getCaqhMap();	
		String transportFlavor = mService.getMsgServiceType();
		
		boolean bPullRequest = false;
		if(msg != null && msg.getMessageType().equals("pull_request")){
			bPullRequest = true;
		}
		
		 String msgDesc = "CAQH MIME message has processing ";
		 if( "HTTPSCA".equals(transportFlavor) && msg!= null && !msg.isAuthorized()){
			 if(msg.isError()){
				 msg.clearError();
			 }
			 msgDesc= msgDesc + " warnings due to "+msg.getErrorCode() +" "+msg.getErrorMessage();
			 CAQHException e = msg.getException();
			 errorInfo = e.getErrorInfo();
		 }
		 
		 String statusCode = "200";
		 String statusMsg = "OK";
		 
		 if ( mService.getSyncReply() == null) {
			 boolean bError = false;
			 if ( (msg != null && msg.isError()) || mMessageContext.getMsgFailed() ) {						
				 if ( msg.getException() == null && mMessageContext.getMsgFailed() ) {
					 MessageException e = mMessageContext.getException();
					 statusCode = e.getErrorCode();
					 statusMsg = e.getMessage();
					 errorInfo = createErrorInfo( e, e.getErrorCode(), caqhMap.get("ErrorMessage"), taskName, caqhMap.get("ErrorCode"), trace );
					 CAQHErrorObject.setSecurityError(errorInfo);
					 CAQHErrorObject.setErrorDescription(errorInfo, e.getMessage());
					 status = 66;
					 bError = true;
				 } else {
					 if (!msg.isAuthorized()){
						 status = 2;
						 if ( "HTTP".equals(transportFlavor)  || "HTTPS".equals(transportFlavor)){
							 status = 66;
							 bError = true;
						 }
					 }else{
						 status = 66;
						 bError = true;
						 statusCode = "500";
						 statusMsg = "Internal Server Error";
					 }
					 errorInfo = msg.getException().getErrorInfo();
				 }


				 SyncReply reply = null;
				 if ( bError ) {
					 reply = generateErrorSyncReply(msg, errorInfo, trace, msg.getSenderID(), statusCode, statusMsg);
				 } else {
					 reply = generateSyncReply(msg, errorInfo, trace, msg.getSenderID());
				 }
				
				 mService.setSyncReply(reply);
				 mMessageContext.getCurrentTransactionContext().setCAQHType(mMessageContext.getCAQHMessageType());
				 mMessageContext.getCurrentTransactionContext().setCAQHPayloadID(msg.getPayloadID());
				 return status;
			 } else {			
				 if ( mMessageContext.isCAQHBatch() ) {	
					 SyncReply reply = generateSyncReply(msg, errorInfo, trace, msg.getSenderID());
					 mService.setSyncReply(reply);
					 mMessageContext.getCurrentTransactionContext().setCAQHType(mMessageContext.getCAQHMessageType());
					 mMessageContext.getCurrentTransactionContext().setCAQHPayloadID(msg.getPayloadID());
					 status = 2; 
				 } else  {
					mMessageContext.getCurrentTransactionContext().setCAQHType(mMessageContext.getCAQHMessageType()); 
					mMessageContext.getCurrentTransactionContext().setCAQHPayloadID(msg.getPayloadID());
				 }
				 if(msg.getMessageType().equals("pull_request") ){
					 status |= 0x40;
				 }
				 return status;
			 }
		 }else{
			 status = 66;
		 }
		 
		 return status;
	}
	
	/**
	 * This method generates a SyncReply when the CAQH MIME message contains errors.
	 * @param messageObject {@link ICAQHMimeRequestObject} object
	 * @param errorInfo {@link HashMap} object containing error information if available
	 * @param trace {@link BCTrace} object
	 * @param tpName {@link String} object denoting the name of the trading partner 
	 * 		  for which the message is being sent
	 * @param statusCode {@link String} object denoting the status code of the reply
	 * @param statusMsg {@link String} object denoting the status message of the reply
	 * @return SyncReply object
	 */
	protected SyncReply generateErrorSyncReply( ICAQHMimeRequestObject messageObject, HashMap errorInfo, BCTrace trace, 
			String tpName, String statusCode, String statusMsg){
		
		String taskName = "IBCAQHMimeHandler.generateErrorSyncReply: ";
		if (trace.isDebug ()) trace.debug(taskName + "entered...");
		SyncReply reply = null;

		String statusDesc = "CAQH MIME Response has errors in packaging.";

		if ( errorInfo == null) {
			statusCode = "200";
			statusMsg = "OK";
		} else {
			if ( statusCode != null && errorInfo.get("Caqh-error_code") != null ) {
				statusCode = (String)errorInfo.get("Caqh-error_code");
			}
			if ( statusCode == null ){ 
				statusCode = "200";
			}
			if ( statusMsg != null ) {
				statusMsg = (String)errorInfo.get("Caqh-error_description");
			}
			if ( statusMsg == null ) {
				statusMsg = "OK";
			}
			statusDesc += statusMsg;
		}

		String plainBoundary = BoundaryGenerator.generateBoundary();
		String checksum = null;
		String contentType = "multipart/form-data";
		Hashtable headers = new Hashtable();
		MessageData msgData = null;

		if (messageObject instanceof CAQHMimeRequest) {
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, plainBoundary, null);


			try {
				reqEntity.addPart("PayloadType", new StringBody("COREEnvelopeError"));
				
				reqEntity.addPart("ProcessingMode", new StringBody(messageObject.getProcessingMode()));
				reqEntity.addPart("PayloadID", new StringBody(messageObject.getPayloadID()));
				reqEntity.addPart("Timestamp",new StringBody(messageObject.getTimeStamp()));
				// sender and receiver are swapped for the response
				reqEntity.addPart("SenderID", new StringBody(messageObject.getReceiverID()));
				reqEntity.addPart("ReceiverID", new StringBody(messageObject.getSenderID()));
				reqEntity.addPart("CORERuleVersion", new StringBody(messageObject.getCORERuleVersion()));

				if(checksum != null)
					reqEntity.addPart("CheckSum", new StringBody(checksum));
				
				if(statusCode.equalsIgnoreCase("200")){
					reqEntity.addPart("ErrorCode", new StringBody("Success"));
					reqEntity.addPart("ErrorMessage", new StringBody("None"));
				}
				else{
					reqEntity.addPart("ErrorCode", new StringBody((String)errorInfo.get("FieldName")));
					reqEntity.addPart("ErrorMessage", new StringBody(statusMsg));
				}

			} catch (UnsupportedEncodingException e) {
			}

			headers.put("Content-Length", String.valueOf(reqEntity.getContentLength()));
			headers.put("Content-Type", contentType + "; boundary=" + plainBoundary);

			try {
				BufferedFileOutputStream bfos = new BufferedFileOutputStream();
				reqEntity.writeTo(bfos);
				
				BufferedFileInputStream bfis = new BufferedFileInputStream(bfos);
				msgData = new MessageData(bfis.toString());

				
			} catch (Exception e) {
				
			}
		}

		reply = new SyncReply(statusCode, statusMsg, mMessageContext, headers);
		if (msgData != null) {
			reply.setReplyMsg(msgData);
		}
		String logMsg = logSyncReceipt(messageObject, mMessageContext.getFromParticipantName(), (msgData != null) ? msgData.getMessage() : null, reply, statusDesc, taskName, trace);
		if (trace.isDebug ()) trace.debug(taskName + logMsg);

		return reply;
	}

	
	
	/** 
	 * Prepares the synchronous receipt
	 * @param execStateID {@link String} object with the execution state id,
	 *                    which will be used to track transactions 
	 * @param prevHints   integer value showing the previous handler's hints 
	 * @param trace       {@link BCTrace} object, which will be used for tracing
	 * @param caqh_msg    the raw inbound CAQH message data
	 * @return     integer
	 */
	protected int prepareSyncReceipt(String execStateID, int prevHints, BCTrace trace, Object caqh_msg) {
		int status = 8;
		BusinessMessage bmsg = mMessageContext.getBusinessMsg();		
		HashMap errorInfo = null;
		String taskName = "IBCAQHMimeHandler.prepareSyncReceipt: ";
		if (trace.isDebug ()) trace.debug(taskName + "entered...");				

		if ( errorInfo == null ) {
			try {
				mIBMimeMessage = new CAQHIBMimeMessage(caqh_msg,mService.getMsgServiceType(), mDocumentId, mMessageContext);
				mIBMimeMessage.initMessage(mIBLogger, trace, null);
			} catch (CAQHException ce) {
				bmsg.setIBMessageError(true);
				errorInfo = createErrorInfo(ce, ce.getMessage(), taskName, trace);
				mMessageContext.setMsgFailed(true);
			}catch (Exception e) {
				bmsg.setIBMessageError(true);
				String generalMsg = "Error parsing request from Trading Partner. ";
				mMessageContext.setMsgFailed(true);	
				errorInfo = createErrorInfo(e, generalMsg, taskName, trace);
			}
		}

		Object content = (mIBMimeMessage != null) ? ((CAQHIBMimeMessage)mIBMimeMessage).getProcessedMessage() : null;
		
		if (content instanceof BufferedFileInputStream) {
			try {
				((BufferedFileInputStream)content).reset();
			} catch (IOException e) {
				
			}
		}

		if( null == errorInfo ) {
			ICAQHMimeRequestObject msg = ((CAQHIBMimeMessage)mIBMimeMessage).getCAQHMessage();
			if (null != msg) {
				
					IConfigReader reader = mMessageContext.getConfigReader();
					mFromPartner = reader.getProfileByName(msg.getSenderID());
					mToPartner = reader.getProfileByName(msg.getReceiverID());
					mMessageContext.setFromPartner(mFromPartner);
					mMessageContext.setToPartner(mToPartner);
					mMessageContext.setPayloadID(msg.getPayloadID());

					AuditTransactionContext auditContext = mMessageContext.getAuditContext();
					// an anonymous request from an unknown sender still comes here, to be answered with the CORE error
					auditContext.setTPName( (mFromPartner != null) ? mFromPartner.getName() : null);
					auditContext.setHostName( (mToPartner != null) ? mToPartner.getName() : null);
					Map<String, String> caqhMap = mMessageContext.getCaqhMap();					
					caqhMap.put("ProcessingMode", msg.getProcessingMode());
					caqhMap.put("PayloadID", msg.getPayloadID());
					caqhMap.put("PayloadType", msg.getPayloadType());
					
					String mode = msg.getProcessingMode();
					if(	mode!= null && "RealTime".equalsIgnoreCase(mode)){
						mMessageContext.setIsCAQHBatch(false);
					}else{
						mMessageContext.setIsCAQHBatch(true);
					}

					EDIINTLogUtil.logMessage( mIBLogger, mLoggerPendingStatus, "CAQH_MIME_UNPACKAGE_MSG", 
									"CAQH Mime Message received", content, trace); 
					
					if ( !msg.isAuthorized() ) {
						caqhMap.put("ErrorCode", msg.getErrorCode());
						caqhMap.put("ErrorMessage", msg.getErrorMessage());	
					}

					mMessageContext.getBusinessMsg().setMessage( new MessageData( msg.getContent() ) );							
					
			} else {
					// log error - this is a bad message.
					String errMsg = "Error extracting inbound CAQH Mime message.";
					trace.error( errMsg );

					BCEDIINTLogUtil.logErrorSendAdvisory( mIBLogger, (IBMessageContext) mMessageContext, "500", "CAQH_MIME_UNPACKAGE_MSG", 
							errMsg, mService.getSmartRouteInformation( null, trace ), trace );					
					
					// send back http 500
					errMsg = "Returning HTTP error 500 for error while processing message.";
					SyncReply reply = HandlerUtil.sCreateHTTPSyncReply( mMessageContext, "500", "Error processing message" );					
					mService.setSyncReply(reply);
					
					String replyInfo = reply.getHeaders();
					EDIINTLogUtil.logMessage(mIBLogger, mLoggerErrorStatus, "CAQH_MIME_RESPONSE_MSG", errMsg, replyInfo, trace);
					
					status = 66;
			}	
		} else {
			ICAQHMimeRequestObject msg = (mIBMimeMessage != null) ? ((CAQHIBMimeMessage)mIBMimeMessage).getCAQHMessage() : null;
			
			if (null != msg) {
				
					IConfigReader reader = mMessageContext.getConfigReader();
					mFromPartner = reader.getProfileByName(msg.getSenderID());
					mToPartner = reader.getProfileByName(msg.getReceiverID());
					mMessageContext.setFromPartner(mFromPartner);
					mMessageContext.setToPartner(mToPartner);
					mMessageContext.setPayloadID(msg.getPayloadID());
					
					AuditTransactionContext auditContext = mMessageContext.getAuditContext();
					auditContext.setTPName( (mFromPartner != null) ? mFromPartner.getName() : null);
					auditContext.setHostName( (mToPartner != null) ? mToPartner.getName() : null);

					EDIINTLogUtil.logMessage( mIBLogger, mLoggerErrorStatus, "CAQH_MIME_UNPACKAGE_MSG", 
							"CAQH Mime Message received has some errors", content, trace);									
					
			} else {
					// log error - this is a bad message.
					String errMsg = "Error extracting inbound CAQH Mime message.";
					trace.error( errMsg );

					BCEDIINTLogUtil.logErrorSendAdvisory( mIBLogger, (IBMessageContext) mMessageContext, "500", "CAQH_MIME_UNPACKAGE_MSG", 
							errMsg, mService.getSmartRouteInformation( null, trace ), trace );					
					
					// send back http 500
					errMsg = "Returning HTTP error 500 for error while processing message.";
					SyncReply reply = HandlerUtil.sCreateHTTPSyncReply( mMessageContext, "500", "Error processing message" );					
					mService.setSyncReply(reply);
					
					String replyInfo = reply.getHeaders();
					EDIINTLogUtil.logMessage(mIBLogger, mLoggerErrorStatus, "CAQH_MIME_RESPONSE_MSG", errMsg, replyInfo, trace);
					status = 66;

			}	
			
		}
		
		return status; 
	}

	
	/**     
	 * Handle the confirmation message to see if the response was successfully sent 
	 * to partner, log the outcome and mark the message as failed if needed.
	 *   
	 * @param execStateID {@link String} object with the execution state id,
	 *                    which will be used to track transactions 
	 * @param prevHints   integer value showing the previous handler's hints 
	 * @param trace       {@link BCTrace} object, which will be used for tracing
	 * @return boolean value indicating whether or not the response was sent successfully
	 */
	@Override
	public boolean handleDMZConfirmation(String execStateID, int prevHints, BCTrace trace){
		String errorMsg = null;	
		boolean failed = true;	
		Confirmation dmzConfirmation = mService.getDMZConfirmation();
		Map<String, String> caqhMap = mMessageContext.getCaqhMap();
		String processMode = caqhMap.get("ProcessingMode");
		boolean bPullRequest = false;
		 ICAQHMimeRequestObject msg = (mIBMimeMessage != null) ? ((CAQHIBMimeMessage)mIBMimeMessage).getCAQHMessage() : null;
		 if(msg != null && msg.getMessageType().equals("pull_request")){
			bPullRequest = true;
		 }					 
		boolean bCAQHRealTimeMessage = (processMode != null) && processMode.equals("RealTime");
		
		if (dmzConfirmation != null) {
			if(!"200".equals(dmzConfirmation.getMsgCode())) {	
				errorMsg = "Error sending response to partner. Details: " + dmzConfirmation.getMsg();
			}
			else
				failed = false;
		}
		else {
			if(!bCAQHRealTimeMessage)		
				errorMsg = "Error sending response to partner. Details: No confirmation received from DMZ.";
			else
				failed = false;
		}
			
		String status = bPullRequest ? mLoggerCompletedStatus : mLoggerPendingStatus ;
		boolean ackError = mMessageContext.getMsgFailed();
		
		if( ackError || failed ) {
				mMessageContext.setMsgFailed(true);
				status = mLoggerErrorStatus;					
		}					
					
		IDecision smartIdData = mService.getSmartRouteInformation( null, trace );

		String state = "ACK_TO_TP";

		if(errorMsg != null) {			
			trace.error(errorMsg);		
			BCEDIINTLogUtil.logErrorSendAdvisory( mIBLogger, (IBMessageContext) mMessageContext, "699", state, errorMsg,
					smartIdData, trace );

		} else if(!bCAQHRealTimeMessage){
		
			String desc = "CAQH MIME Response sent to Trading Partner.";
			EDIINTLogUtil.logStatus(mIBLogger, status, state, desc, trace);

		}
		
		
		return !failed;
		
	}
	
	/**
	 * This method generates a SyncReply when the CAQH MIME message does not 
	 * contain errors. For pull requests the stored payloads are attached.
	 * @param messageObject {@link ICAQHMimeRequestObject} object 
	 * @param errorInfo {@link HashMap} object containing error information if available
	 * @param trace {@link BCTrace} object
	 * @param tpName {@link String} object denoting the name of the trading partner 
	 *		for whom the message is being sent.
	 * @return SyncReply object
	 */
	protected SyncReply generateSyncReply( ICAQHMimeRequestObject messageObject, HashMap errorInfo, BCTrace trace, String tpName){
		String taskName = "IBCAQHMimeHandler.generateSyncReply: ";		
		if (trace.isDebug()) trace.debug(taskName + "entered...");				
		
		SyncReply reply = null;

		String statusCode = null;
		String statusMsg = null;
		if ( errorInfo == null ) {
			statusCode = "200";
			statusMsg = "OK";
		} else {
			statusCode = (String)errorInfo.get("Naesb-error_code");
			if ( statusCode == null ) {
				statusCode = "200";
			}
			statusMsg = (String)errorInfo.get("Caqh-error_description");
			if ( statusMsg == null ) {
				statusMsg = "OK";
			}
		}

		String plainBoundary = BoundaryGenerator.generateBoundary();
		String checksum = null;
		String contentType = "multipart/form-data";
		Hashtable headers = new Hashtable();
		MessageData msgData = null;

		String statusDesc = "CAQH MIME Response packaged successfully.";
		
		String response = null;
		BufferedFileInputStream payloadStream = null;
		if (messageObject instanceof CAQHMimeRequest) {
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, plainBoundary, null);


			try {
				
				List<ISFMessage> messages = null;
				if(messageObject.getMessageType().equals("pull_request")){
					try{
						messages = getSFMessages(messageObject);
						String protocol = mMessageContext.getProtocolName();
						RuntimeExtension ext = RuntimeExtension.sFetchExtension(protocol);						
						
						if(messages.size() <= 0){
							String payloadType = null;
							String[] payloadTypes=ext.getNextActionType(messageObject.getProcessingMode(), messageObject.getPayloadType(), mMessageContext, "NEXT", false,TracerFactory.getTracer());
							if (payloadTypes.length>=1)
								payloadType=payloadTypes[0];
							
							reqEntity.addPart("PayloadType", new StringBody(payloadType));
							reqEntity.addPart("PayloadLength", new StringBody(String.valueOf(0)));	
							statusDesc = "CAQH MIME Response does not have any payload available to be sent back for payloadType "+ messageObject.getPayloadType();
		     			} else {			
							String payloadType = null;
							String[] payloadTypes=ext.getNextActionType(messageObject.getProcessingMode(), messageObject.getPayloadType(), mMessageContext, "NEXT",TracerFactory.getTracer());
							if (payloadTypes.length>=1)
								payloadType=payloadTypes[0];
							
							reqEntity.addPart("PayloadType", new StringBody(payloadType));
							long length = getCombinedPayloadLength(messages);					
							reqEntity.addPart("PayloadLength",new StringBody(String.valueOf(length)) );											
						}
					}catch (Exception e) {
						statusDesc = "CAQH MIME Response could not be created for payloadType "+ messageObject.getPayloadType();
					}
										
				}else{
					String protocol = mMessageContext.getProtocolName();
					try{
						RuntimeExtension ext = RuntimeExtension.sFetchExtension(protocol);
						
						String payloadType = null;
						String[] payloadTypes=ext.getNextActionType(messageObject.getProcessingMode(), messageObject.getPayloadType(), mMessageContext, "NEXT",TracerFactory.getTracer());
						if (payloadTypes.length>=1)
							payloadType=payloadTypes[0];
						
						reqEntity.addPart("PayloadType", new StringBody(payloadType));
						
					}catch (Exception e) {
						statusDesc = "CAQH MIME Response could not be created for payloadType "+ messageObject.getPayloadType();
					}
				}
				
				reqEntity.addPart("ProcessingMode", new StringBody(messageObject.getProcessingMode()));
				reqEntity.addPart("PayloadID", new StringBody(messageObject.getPayloadID()));
				reqEntity.addPart("Timestamp",new StringBody(messageObject.getTimeStamp()));
				// sender and receiver are swapped for the response
				reqEntity.addPart("SenderID", new StringBody(messageObject.getReceiverID()));
				reqEntity.addPart("ReceiverID", new StringBody(messageObject.getSenderID()));
				reqEntity.addPart("CORERuleVersion", new StringBody(messageObject.getCORERuleVersion()));

				if(messageObject.getMessageType().equals("pull_request")){
					try{						
						if(messages.size() > 0){
							ChecksumStream cis = getCombinedPayload(messages);
							BufferedFileInputStream is = cis.getStream();
							payloadStream = is;
							checksum = cis.getCheckSum();
																
							if(is.isSwitchedToFile()) {				
								File f = new File(is.getFileName());
								reqEntity.addPart("Payload", new FileBody(f, is.getFileName(), null));
							} else {
								StringBuilder sb = new StringBuilder();
								int r = -1;
								char[] ch = new char[4096];
								while((r = is.read(ch)) != -1) {
									sb.append(ch, 0, r);
								}
		
								if(sb.length() > 0) {							
									reqEntity.addPart("Payload", new StringBody(sb.toString()));
								}
							}
							// delivered messages are audited and removed from the store
							updateAuditDownload(messages, trace);
							removeSFMessages(messages);
							
						}
					} catch (Exception e) {
						statusCode = "500";
						statusMsg = "Internal Server Error";
						statusDesc = "CAQH MIME Response could not be created for payloadType "+ messageObject.getPayloadType();
					}
				}
				
				if(checksum != null)
					reqEntity.addPart("CheckSum", new StringBody(checksum));	
				
				if(statusCode.equalsIgnoreCase("200")){
					if(errorInfo != null && errorInfo.get("FieldName") != null){
						reqEntity.addPart("ErrorCode", new StringBody((String)errorInfo.get("FieldName")));
						reqEntity.addPart("ErrorMessage", new StringBody(statusMsg));
					}
					else{
						reqEntity.addPart("ErrorCode", new StringBody("Success"));
						reqEntity.addPart("ErrorMessage", new StringBody("None"));
					}
				}
				else{
					if(errorInfo != null && errorInfo.get("FieldName") !=  null)
						reqEntity.addPart("ErrorCode", new StringBody((String)errorInfo.get("FieldName")));
					
					reqEntity.addPart("ErrorMessage", new StringBody(statusMsg));
				}

			} catch (UnsupportedEncodingException e) {
			}

			headers.put("Content-Length", String.valueOf(reqEntity.getContentLength()));
			headers.put("Content-Type", contentType + "; boundary=" + plainBoundary);

			try {
				BufferedFileOutputStream bfos = new BufferedFileOutputStream();
				reqEntity.writeTo(bfos);
				
				BufferedFileInputStream bfis = new BufferedFileInputStream(bfos);
				response = bfis.toString();
				msgData = new MessageData(response);
				
			} catch (Exception e) {
				
			}
		}

		reply = new SyncReply(statusCode, statusMsg, mMessageContext, headers);
		if (msgData != null) {
			reply.setReplyMsg(msgData);
		}
		if (payloadStream != null) {
			try {
				payloadStream.close();
			} catch (Exception e) {
			}
		}
		StringBuffer sb = new StringBuffer(reply.getHeaders() );
		sb.append("\r\n").append(response);
		String logMsg = logSyncReceipt(messageObject, mMessageContext.getFromParticipantName(), sb.toString(), reply, statusDesc, taskName, trace);
		if (trace.isDebug ()) trace.debug(taskName + logMsg);

		return reply;
	}
		
	/**
	 * Log sending of the acknowldgement. This method logs
	 *
	 * 		CAQH_MIME_RESPONSE_MSG
	 * 
	 * @param messageObject {@link ICAQHMimeRequestObject} object	
	 * @param tpName {@link String} object denoting the name of the trading partner 
	 * 		for which the message is being sent.
	 * @param receipt {@link Object} object denoting the receipt that was sent
	 * @param reply {@link SyncReply} object denoting the SyncReply that was sent
	 * @param statusDesc {@link String} object denoting the status description
	 * @param taskName {@link String} object denoting the calling task
	 * @param trace {@link BCTrace} object
	 * @return {@link String} object denoting the log message
	 */
	public String logSyncReceipt(ICAQHMimeRequestObject messageObject, String tpName, Object receipt, SyncReply reply, String statusDesc, String taskName, BCTrace trace){
		
		String status = "PENDING";
		String msgType = null;
		
		msgType = "CAQH message ";		
		
		StringBuffer msgbuf = new StringBuffer(statusDesc );
				
		if(!reply.getStatusCode().equals("200") ) {
			status = "ERROR";
		}
		
		EDIINTLogUtil.logMessage(mIBLogger, status, "CAQH_MIME_RESPONSE_MSG", msgbuf.toString(), receipt, trace);
		
		
		return msgbuf.toString();
	}
	
	/** 
	 * No asynchronous reply context is needed for this transport.
	 * @param execStateID {@link String} object with the execution state id,
	 *                    which will be used to track transactions 
	 * @param prevHints   integer value showing the previous handler's hints 
	 * @param trace       {@link BCTrace} object, which will be used for tracing
	 * @return integer value that denotes whether message was processed
	 *            successfully.
	 */
	@Override
	public int setAsyncReplyContext(String execStateID, int prevHints, BCTrace trace) {
		int status = 8;
				
		return status;
	}
	
	/** 
	 * No MSH postprocessing is needed for this transport.
	 * @param execStateID {@link String} object with the execution state id,
	 *                    which will be used to track transactions 
	 * @param prevHints   integer value showing the previous handler's hints 
	 * @param trace       {@link BCTrace} object, which will be used for tracing
	 * @return integer value that denotes whether message was processed
	 *            successfully.
	 */
	@Override
	public int postprocessMSH(String execStateID, int prevHints, BCTrace trace) {
		int status = 8;
				
		return status;
	}
	
	private HashMap createErrorInfo(Exception e, String eCode, String generalMsg, String taskName, String fieldName, BCTrace trace) {
		HashMap errorInfo = null;
		if (e instanceof EDIINTException) {
			errorInfo = ((EDIINTException)e).getErrorInfo();
		} else {
			String errMsg = generalMsg + e.getMessage();
			ErrorMessageFormatter.format("EEDM999");
			errorInfo = CAQHErrorObject.createError(errMsg, "UNPACKAGE_MSG", eCode, taskName, fieldName, false);
		}
		return errorInfo;
	}
	
	private HashMap createErrorInfo(Exception e, String generalMsg, String taskName, BCTrace trace) {
		
		return createErrorInfo(e, generalMsg, "699", taskName, null, trace);
	}
	
	/**
	 * Looks up the stored messages that are waiting to be pulled by the
	 * requesting partner.
	 * @param messageObject the pull request
	 * @return the matching stored messages
	 */
	private List<ISFMessage> getSFMessages(ICAQHMimeRequestObject messageObject) throws Exception {
		ISFMessageAccess access = SFMessageAccess.getInstance();
		Criteria criteria = new Criteria();
		criteria.addCondition(1, new Condition("M.TRANS_ID", 8, "T.TRANS_ID"));
		if(!StringUtils.isEmpty(mMessageContext.getProtocolName()))
			criteria.addCondition(1, new Condition("PROTOCOL_NAME", 0, mMessageContext.getProtocolName()));
		if(!StringUtils.isEmpty(messageObject.getReceiverID()))
			criteria.addCondition(1, new Condition("T.HOSTNAME", 0, messageObject.getReceiverID()));
		if(!StringUtils.isEmpty(messageObject.getSenderID()))
			criteria.addCondition(1, new Condition("T.TPNAME", 0, messageObject.getSenderID()));
		if(!StringUtils.isEmpty(messageObject.getPayloadType())){
			String protocol = mMessageContext.getProtocolName();
			RuntimeExtension ext = RuntimeExtension.sFetchExtension(protocol);		
			String[] payloadTypes = ext.getNextActionType(messageObject.getProcessingMode(), messageObject.getPayloadType(), mMessageContext,"CURRENT", TracerFactory.getTracer());			
			String payloadType = null;
			Condition aux4 = null;		
			if(payloadTypes.length>=1){
				payloadType = payloadTypes[0];	
				aux4 = new Condition("M.AUX4", 0, payloadType);
			}
			payloadTypes = ext.getGeneralAckActionType(messageObject.getProcessingMode(), messageObject.getPayloadType(), mMessageContext,TracerFactory.getTracer());
			Condition aux5 = null;
			if(payloadTypes.length>=1){
				payloadType = payloadTypes[0];
				aux5 = new Condition("M.AUX5", 0, payloadType);
			}
			
			if ( (aux4 != null) && (aux5 != null) ){
				Criteria subCriteria = new Criteria();
				subCriteria.addCondition(2, aux4);
				subCriteria.addCondition(2, aux5);
			
				criteria.addSubCriteria(1, subCriteria);
			} else if (aux4 != null)
				criteria.addCondition(1, aux4);			
			else if (aux5 != null)
				criteria.addCondition(1, aux5);
		}
		List<ISFMessage> messages = access.getMessagesWithAttachmentNoBin(criteria, true, -1);
		return messages;
	}
	
	/**
	 * Concatenates the payloads of the given messages and computes their SHA1 checksum.
	 * @param messages the stored messages
	 * @return the combined payload stream with its checksum
	 */
	private ChecksumStream getCombinedPayload(List<ISFMessage> messages) throws Exception {

		BufferedFileOutputStream bfos = new BufferedFileOutputStream();

		ISFMessageAccess access = SFMessageAccess.getInstance();

		String checksum = null;
		MessageDigest md = MessageDigest.getInstance("SHA1");
		for(ISFMessage message : messages) {
			IMessageAttachment att = access.getAttachmentBin(message);

			InputStream attis = att.getPayloadAsStream();

			int r = -1;
			byte[] rbuff = new byte[4096];

			while((r = attis.read(rbuff)) != -1) {
				bfos.write(rbuff, 0, r);
				md.update(rbuff, 0, r);
			}
			attis.close();
		}

		byte[] digest = md.digest();
		StringBuffer sb = new StringBuffer();
        for(byte val : digest) {
                sb.append(String.format("%02X", val & 0xff));
        }
        checksum = sb.toString();
        BufferedFileInputStream bfis = new BufferedFileInputStream(bfos);
        return new ChecksumStream(bfis, checksum);
	}
	
	private void removeSFMessages(List<ISFMessage> messages) throws Exception{
		ISFMessageAccess access = SFMessageAccess.getInstance();
		for(ISFMessage message : messages) {
			access.removeMessage(message);		
		} 
	}
	
	private void updateAuditDownload(List<ISFMessage> messages, BCTrace trace) {
		for(ISFMessage message : messages) {
			mService.updateAuditForCAQH(message, trace);	
	    }
	}
	
	private long getCombinedPayloadLength(List<ISFMessage> messages) throws Exception {
		long leng = 0;		
		SFMessageAccess.getInstance();
		for(ISFMessage message : messages) {
			List<IMessageAttachment> attachments = message.getAttachments();
			for(IMessageAttachment att : attachments){
				leng += att.getPayloadSize();
			}	    		    	
        }	    
        return leng;
	}
	
	public static class ChecksumStream{
		BufferedFileInputStream bfis = null; 
		String checksum = null;
		
		public ChecksumStream(BufferedFileInputStream is, String check){
			bfis = is;
			checksum = check;
		}
		
		public BufferedFileInputStream getStream(){
			return bfis;
		}
		
		public String getCheckSum(){
			return checksum;
		}
	}
}
