/*
 * Drives the outbound ebMS3 message flow on top of the generic OBMSHService. Packaging goes
 * through the shared EBMS3StateEngine, normal sends go to the base class, and pulled messages go
 * to a store-and-forward transport. postProcessMsg runs in passes counted by getCurrentLoopCount:
 * the first hands work to the response thread pool, the second logs and handles the trading
 * partner's sync reply, and the third sends an ErrorList built from that reply. Reply handling
 * unpacks the reply, checks its security settings, detects duplicates, and turns problems into
 * ErrorList signals, advisories to the private process and audit entries. The methods share
 * mMessageContext, its EBMS3TransactionContext (hibernation, push-pull state, error flag,
 * duplicate entries), mSyncReply, the current audit state and a file-cleanup flag.
 */
package com.tibco.ax.ebms3.runtime.outbound;

import com.tibco.ax.ebms3.bo.EBMS3InitiatorAck;
import com.tibco.ax.ebms3.ebxmltags.AgreementRef;
import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3AttachementID;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageFactory;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageValidationError;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3StanrdError;
import com.tibco.ax.ebms3.hibernate.EBMS3Hibernation;
import com.tibco.ax.ebms3.opinfo.EBMS3Action;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.EBMS3DupDetectAccessImpl;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.RuntimeError;
import com.tibco.ax.ebms3.runtime.exception.BANotFoundException;
import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.ebms3.runtime.exception.ErrorListException;
import com.tibco.ax.ebms3.runtime.exception.InternalErrorException;
import com.tibco.ax.ebms3.runtime.exception.SoapFaultException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgReplyContext;
import com.tibco.ax.ebms3.runtime.pf.EBMS3OBMSH;
import com.tibco.ax.ebms3.runtime.pf.EBMS3RequestMsgData;
import com.tibco.ax.ebms3.runtime.pf.EBMS3StateEngine;
import com.tibco.ax.ebms3.runtime.pf.PullingTask;
import com.tibco.ax.ebms3.runtime.pullmsgsfws.PullMsgSfwsTransport;
import com.tibco.ax.ebms3.security.EBMS3SecurityError;
import com.tibco.ax.ebms3.security.WSSUtil;
import com.tibco.ax.ebms3.util.EBMS3Packager;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.ebxml.runtime.EBXMLDupDetectAccessImpl;
import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.routing.PrivateRequestInfo;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.DupDetectionTransactionEntry;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.MessageException;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSH;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.TransportBase;
import com.tibco.ax.fw.runtime.outbound.transport.TransportFactory;
import com.tibco.ax.fw.runtime.outbound.transport.http.HTTPSTransport;
import com.tibco.ax.fw.runtime.outbound.transport.http.HTTPTransport;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpsConfigWrapper;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.BoInterceptor;
import com.tibco.ax.fw.runtime.transport.MsgDataValidationError;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.util.NanoTime;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.apache.commons.lang.StringUtils;

/**
 * Most methods cast mMessageContext to EBMS3OBMsgContext, EBMS3IBMsgReplyContext or
 * OBMessageContext, and its transaction context to EBMS3TransactionContext. A context of any other
 * class fails those casts with a ClassCastException.
 */
public class EBMS3OBMSHService extends OBMSHService implements EBMS3Constants {


	private static final long serialVersionUID = 1493699862057391654L;
    /**
     * Set only through cleanupFiles and read by doCleanupFiles. While it stays false, the
     * referenced message file is kept. setServiceData turns it on for most processed replies, and
     * createSyncReplyWrapper turns it off for synchronous replies.
     */
    private boolean mToCleanupFiles = false;
    /**
     * A singleton fetched once per service instance. preProcessMsg, handleSyncResponse and
     * processMsg ask it for packaging, message-type tests and the hints that follow a sync reply.
     */
    private EBMS3StateEngine ebms3StateEngine = EBMS3StateEngine.getInstance();
    
    public EBMS3OBMSHService(OBMessageContext msgContext, BCTrace tracer)  {
    	super(msgContext, tracer);    
    }    
   

    /**
     * Writes one audit entry for a state, at most once per state. When the message data holds a
     * file reference, the reference string is logged instead of the body. Parent and closure IDs
     * are taken only when a message context exists and are otherwise passed as null.
     */
    protected void auditLog(String state, String status, String description, MessageData msgData, BCTrace tracer) {
        String closureID = mMessageContext!=null?(((OBMessageContext)mMessageContext).getClosureID()):null;
        String parentID = mMessageContext!=null?((OBMessageContext)mMessageContext).getParentID():null;

        // This return comes before setCurrentAuditState. A state that was already reached
        // therefore neither changes the current audit state nor writes a second entry.
        if ( this.outboundStateReached( state ) ) return;

        setCurrentAuditState( state );

        Object data = null;
        if( msgData != null ) {
            // A null msgData leaves data null, so the entry is written without a payload.
            if( msgData.isMsgAReference() ) {
                data = (Object)msgData.getMsgReference();
            }else { 
                data = msgData.getMessage();
            }
        } 
        this.auditLog(state, status, description, data,
                     (String)null, parentID, closureID, true, tracer);
    }
    
    /**
     * msgData must not be null, because getMessage is called on it directly. When it wraps a
     * SyncReply, the inner reply message is audited instead, through the overload that can log
     * against the sync reply context.
     */
    public void toDoAuditLog(String state, String status, String description, EBMS3SyncReplyContext syncReply, MessageData msgData, BCTrace tracer){
    	if(msgData.getMessage() instanceof SyncReply) {
    		msgData = ((SyncReply)msgData.getMessage()).getReplyMsg();
    	}
		auditLog(state, status, description, syncReply, msgData, tracer);
    }
    
    /**
     * The result starts at 64 and stays there on a cancelled transaction or on any packaging
     * exception. Only a successful packaging call replaces it.
     */
    protected int preProcessMsg(String execStateID, int prevHints) {
    	BCTrace tracer = getTracer(execStateID);
    	int newHints = 64;	
    	
    	// When cancelTransaction reports a cancel, the packaging steps are skipped entirely.
    	if(!this.cancelTransaction(execStateID, prevHints, tracer)) {
    		// An ebMS3 handler is packaged by the state engine, which is given this service and
    		// the handler. Any other handler packages itself through its own packageMsg.
    		if(mMSHHandler instanceof EBMS3OBMSH) {
                try {
                    
                	newHints = ebms3StateEngine.packageMessage(this, (EBMS3OBMSH)mMSHHandler,
                			execStateID, prevHints, tracer);
                    
                } catch (InternalErrorException iee) {

					// The catch blocks go from the most specific exception to the most general
					// one. Each records COMPLETED_WITH_ERROR through ebXMLAuditLogForError, which
					// also sends an advisory and a responder ack or initiator ack for the error.
					// The ErrorListException branch audits without tracing.
					tracer.error(iee);
					ebXMLAuditLogForError("COMPLETED_WITH_ERROR", iee.getErrorCode(), iee.getDescription(), null, tracer);
				 } catch(ErrorListException erl){
                	ebXMLAuditLogForError("COMPLETED_WITH_ERROR", erl.getErrorCode(), erl.getMessage(), null, tracer);  
                 }catch (EBMS3RuntimeException ee) {  
					tracer.error(ee);
					ebXMLAuditLogForError("COMPLETED_WITH_ERROR", ee.getErrorCode(), ee.getMessage(), null, tracer);
                }catch (Exception ee) {  
					tracer.error(ee);
					ebXMLAuditLogForError("COMPLETED_WITH_ERROR", null, ee.getMessage(), null, tracer);
                }
    		} else {
				/* package SOAP message */
    			newHints = mMSHHandler.packageMsg(execStateID, prevHints, tracer);
    		}
    	} 
    	return newHints;
    }
    
    /**
     * Runs once per pass of the same execution state. The current loop count picks the step: 0
     * schedules the response pass, 1 handles the sync reply, and 2 sends the ErrorList. Any later
     * count falls through and returns 64.
     */
    protected int postProcessMsg(String execStateID, int prevHints) {
    	BCTrace tracer = getTracer(execStateID);
    	OBMessageContext msgCxt = (OBMessageContext)mMessageContext;

    	// Under performance tracing, the moment the request went out is recorded in nanoseconds
    	// before any reply handling.
    	if(tracer.isPerfTest()) {
    		tracer.trace(BCTraceLevel.PERFTEST,"sent request to trading partner-end_time=" + NanoTime.getNanoTime() +
														"nanoseconds");
    	}
    	
    	// On the first pass, the next run is moved to the response thread pool and posted to
    	// execute again, so the sync reply is handled in a later call.
    	if(getCurrentLoopCount(execStateID) == 0) { // Task is called first time
    		// Set thread-pool to pick up the response
    		setOpExecutionThreadPool(getProcessResponseThreadPool());
    		
    		// Post next task
    		setNextOpExecutionInThread(execStateID, 86400000L);
    		return 32;
    		
    	} else if(getCurrentLoopCount(execStateID) == 1) { // Task is called second time
    		// The reply is audited before handleSyncResponse runs. Both read mSyncReply, and
    		// logSyncResponse also sets the transaction's error flag when the status is bad.
    		logSyncResponse(execStateID, prevHints, tracer);
    		
    		int newHints = handleSyncResponse(execStateID, prevHints, tracer);
    		
    		// A result of 128 comes only from the responseOnly ErrorList branch in
    		// handleSyncResponse. That path continues with 32 and skips cleanup here, so file
    		// cleanup happens in the loop-count-2 branch instead. Every other result cleans up
    		// files first.
    		if( newHints == 128) {
				proceedExecution(execStateID, 32, null);
    		} else {    			
    			doCleanupFiles(msgCxt,tracer);
    			proceedExecution(execStateID, newHints, null); // Continue execution
    		}
    		// The continuation has already been posted through proceedExecution, so this pass
    		// returns 512 whatever handleSyncResponse decided.
    		return 512;    		
    	} else if(getCurrentLoopCount(execStateID) == 2) {

    		// handleSyncResponse stores the parsed EBMS3SyncReplyContext as the reply's message
    		// before returning 128. This cast relies on that, and a raw message here would fail
    		// the cast.
    		int newHints = handleException((EBMS3SyncReplyContext)
    				mSyncReply.getReplyMsg().getMessage(), execStateID, prevHints, tracer);
    		
    		doCleanupFiles(msgCxt,tracer);
    		
    		prevHints = newHints;
    	}
    	
    	return 64;
    }
    
	/**
	 * Interprets the trading partner's synchronous reply and returns the next hints. A bad status
	 * other than "699" ends the transaction, except a "500" that carries a body, which is parsed
	 * like a normal reply. A reply with content is unpacked, and for pull and synchronous cases it
	 * is security-checked and duplicate-checked. ErrorList entries from the partner are audited
	 * one by one. The state engine then picks the hints, and the reply's message is replaced by
	 * the parsed context. Most exits also store the returned value through setSyncReplyHint, and
	 * most failure exits remove the hibernated transaction.
	 */
	public final int handleSyncResponse(String execStateID,
			int prevHints, BCTrace tracer) {
		int newHints = 8;
		
		// Computed from the context's message type and the sync reply mode; see getAuditState.
		// Later error audits in this method use it as their state.
		mCurrentAuditState = getAuditState();
		
		String statusCode=mSyncReply.getStatusCode();
		 // Example: "503" fails sIsGoodStatus and is not "699", so the message is marked failed,
		 // the error is audited, the hibernation is removed and 64 is returned. A "500" with no
		 // reply body exits the same way without marking failure. A "500" with a body skips this
		 // block and is parsed.
		 if(!RuntimeUtils.sIsGoodStatus(statusCode) && !"699".equals(statusCode)) {
             if("500".equals(statusCode)) {
       	    	 //Two ways errorlist or error
       	    	 if(mSyncReply.getReplyMsg() ==null) {
       	    		 // mCurrentAuditState was set just above, so the error is filed under the
       	    		 // reply's expected audit state.
       	    		 ebXMLAuditLogForError(mCurrentAuditState, statusCode, mSyncReply.getStatusMsg(), mSyncReply.getReplyMsg(), tracer);
       	             EBMS3TransactionContext trContext = (EBMS3TransactionContext) this.getMessageContext()
                       .getCurrentTransactionContext();
                 	 trContext.removeHibernation(tracer);
                 	 trContext.setSyncReplyHint(64);
       	    	     return 64;
       	    	 }
       	     } else {
       	         mMessageContext.setMsgFailed(true);
           		ebXMLAuditLogForError(mCurrentAuditState, statusCode, mSyncReply.getStatusMsg(), mSyncReply.getReplyMsg(), tracer);
           		EBMS3TransactionContext trContext = (EBMS3TransactionContext) this.getMessageContext()
                                                .getCurrentTransactionContext();
                 trContext.removeHibernation(tracer);
                 trContext.setSyncReplyHint(64);
           	   return  64;
       	     }
       	 }
		
		
		 EBMS3SyncReplyContext syncReplyCont = null;
		 MessageData reply = mSyncReply.getReplyMsg();
		 EBMS3TransactionContext trContext = (EBMS3TransactionContext) this
         .getMessageContext().getCurrentTransactionContext();
         boolean noContent = false;
         // When the state engine reports message type 0, the private process is told the request
         // went out, unless this is a pull or the push-and-pull response leg. Those cases only get
         // a PENDING RESPONSE_FROM_TP audit entry.
         try {
            if(ebms3StateEngine.isProcessMsgType(this, 0)) {
            	 //Pulled user message or pulled two-way push-and-pull response
            	 if ("pullTransaction".equals(mMessageContext.getOperationType())||(trContext.getOperationInfo().isTwoWayPushAndPull()&&trContext.getPushPullState()==3)) {
            		String des =EBMS3Util.getLogDescription("EBMS3-170224", null);
            		// The "-1" sequence value and the host-initiated flag true are fixed for this
            		// entry. The payload is null when there is no reply.
            		EBMS3Util.auditLog(mMessageContext, "RESPONSE_FROM_TP", "PENDING", des, reply != null ? reply.getMsgAsBytes() : null, null, null, "-1", true, tracer);
					
            	 } else {
					 sendBoMsgToPP("INITIATOR.ACK", execStateID, prevHints, tracer);
				 }
            }

	    	  EBMS3Action action = trContext.getCurrentAction();
               String syncMode = action.getSyncMode();
	    	  // A 204 status never reaches unpacking, even with a body. getStatusCode must not be
	    	  // null, since equals is called on it.
	    	  if (reply != null && reply.getMessage() != null && !mSyncReply.getStatusCode().equals("204")) {         	 
	    		  try {
	            	  syncReplyCont = ((EBMS3OBMSH) mMSHHandler).unpackSyncReply(execStateID, prevHints, tracer);

					  //For two way pull mode,the pulled ACK is not need to be
					  // changed to MessageError
	                  if(syncReplyCont.getRuntimeError().size() < 1 &&("pullTransaction".equals(trContext.getOperationInfo().getOperationType())
                          ||("twoWayTransaction".equals(trContext.getOperationInfo().getOperationType())&&
                    	trContext.getOperationInfo().getRequestAction().getResponseReplyPattern().equals("synchronous"))
                          ||(trContext.getOperationInfo().isTwoWayPushAndPull()&&trContext.getPushPullState()==3)) ){

                    	  EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext)mMessageContext;
                          syncReplyCont.getMessage().postValidate(syncReplyCont);
                          EBMS3OperationInfo opInfo = (EBMS3OperationInfo)trContext.getOperationInfo();
                          // This mutates the transaction's own operation info, so later readers of
                          // trContext see sender and receiver swapped and the info resurrected.
                          // validateSecuritySetting reads that info right after.
                          opInfo.reverseSenderAndReceiver();
                          opInfo.resurrect();
                          validateSecuritySetting(syncReplyCont, trContext, tracer);
                          // The duplicate flag is stored on the outbound context before the check
                          // below. audiLog and the four-argument auditLog later read it for their
                          // DUP_ states.
                          messageContext.setDuplicated(this.dupDetectEx1(syncReplyCont.getAuditContext(), syncReplyCont, tracer));
                          // A duplicate is rejected only when duplicate elimination is on. An
                          // EBMS:0041 error referencing the reply is added, and an
                          // ErrorListException is thrown.
                          if(messageContext.isDuplicated() && trContext.isDupElimination()) {
                        	  String statusMsg = "Duplicated Message ID:" + messageContext.getMessageID();
                        	  String[] params = {};           	         
                        	  statusCode = EBMS3Util.getErrorCode("EBMS3-173614");
                        	  statusMsg = EBMS3Util.getErrorDescription("EBMS3-173614", params);
                        	  EBMS3MessageValidationError errorContent = new EBMS3MessageValidationError("EBMS:0041", "DuplicateMessageSize", "failure", "Content");
                        	  errorContent.setOrigin("ebMS");
                        	  errorContent.setRefToMessageInError(syncReplyCont.getRefToMessageID());
                         	  errorContent.setDescription(statusMsg);
                         	  errorContent.setErrorDetail(statusMsg);
                        	  syncReplyCont.addRuntimeError(errorContent);
                        	  throw new ErrorListException(statusCode,statusMsg,null);
                          }
                       }
                      //Pushed-and-pulled response received: mark the pull as complete
                      if(syncReplyCont.getRuntimeError().size() < 1 &&trContext.getOperationInfo().isTwoWayPushAndPull()&& ebms3StateEngine.isProcessMsgType(this, 0)&& trContext.getPushPullState()==3) {
                    	  // Marks the push-and-pull cycle complete and writes the transaction back
                    	  // to hibernation with its own timeout, so a later fetch of the
                    	  // hibernated context sees getPullComplete true.
                    	  trContext.setPullComplete(true);  
                    	  EBMS3Hibernation.updateHibernation(trContext.getHibernationID(), trContext, 
                                  trContext.getHibernationTimeout().longValue(), tracer);
                      }
                      // Any runtime error, whether from unpacking or found earlier, ends handling
                      // here with 64, without setting the sync reply hint. Only EBMS3StanrdError
                      // entries are audited, one ERROR_FROM_TP entry each.
                      if(syncReplyCont.getRuntimeError().size() >0) {
                     	   List<RuntimeError> errorList = syncReplyCont.getRuntimeError();
                     	   for(RuntimeError re:errorList) {
                     		  if(re instanceof EBMS3StanrdError) {
                     			  EBMS3StanrdError ere = (EBMS3StanrdError) re;
                                  String errorCode = ere.getM_MessageErrorCode()==null?"N/A":ere.getM_MessageErrorCode(); 
								 //should set push complete value.
								  if (trContext.getOperationInfo().isTwoWayPushAndPull()) {
                                      // In push-and-pull, any error code other than EBMS:0006
                                      // (including a missing code, which becomes "N/A") completes
                                      // the pull and persists it. EBMS:0006 only sets the
                                      // empty-error flag, which auditLogForError checks before
                                      // sending a responder ack.
                                      if (!"EBMS:0006".equals(errorCode)) {
                                          trContext.setPullComplete(true);
                                          EBMS3Hibernation.updateHibernation(trContext.getHibernationID(), trContext,
                                                  trContext.getHibernationTimeout().longValue(), tracer);
                                      } else {
                                          trContext.setEmptyError4PushPull(true);
                                      }
                                  }

								 // Each missing field becomes "N/A", so the description template
								 // always receives eight non-null values.
								 String shortDes = ere.getM_shortDescription()==null?"N/A":ere.getM_shortDescription();
                                 String severity = ere.getM_severity()==null?"N/A":ere.getM_severity();
                                 String category = ere.getM_category()==null?"N/A":ere.getM_category();
                                 String origin = ere.getM_origin()==null ? "N/A":ere.getM_origin();
                                 String refId = ere.getM_refToMessageInError()==null ? "N/A":ere.getM_refToMessageInError();
                                 String detail = ere.getM_errorDetail()==null ? "N/A":ere.getM_errorDetail();      
                                 String des = ere.getM_description()==null? "N/A":ere.getM_description();
                                 // The order of the parameters must match the placeholders in the
                                 // EBMS3-173995 description, so reordering changes the audit text.
                                 String[] param ={errorCode,shortDes,severity,category,origin,refId,detail,des};
                     			  statusCode = EBMS3Util.getErrorCode("EBMS3-173995");
                                  String statusMsg = EBMS3Util.getErrorDescription("EBMS3-173995", param);	                   			  
                                  auditLogForError("ERROR_FROM_TP", statusCode, statusMsg, null, tracer);	
                     		 }
                     	   }
                     	   return 64;
                      }
                      // A push-and-pull reply counts as pulled only when the outbound context
                      // carries a transaction ID. Only pull and pulled push-and-pull replies are
                      // stored on the context and get the security-info audit.
                      boolean isPushPulled = (trContext.getOperationInfo().getOperationType()).equals("pushAndPullTransaction")
                              && ((EBMS3OBMsgContext)mMessageContext).getTrxtionID() != null;
                      if ("pullTransaction".equals(mMessageContext.getOperationType())||isPushPulled) {
                          ((EBMS3OBMsgContext)mMessageContext).setSyncReply(syncReplyCont);
                          audiLog(syncReplyCont, reply, tracer);
                      }
	    		  } catch (BANotFoundException bae) {
	                	// An unknown business agreement ends the transaction: the error is audited
	                	// with the raw reply, the hibernation is removed, and 64 is returned
	                	// without setting the sync reply hint.
	                	ebXMLAuditLogForError(getAuditState(), bae.getErrorCode(), bae.getMessage(), reply, tracer);
	                	trContext.removeHibernation(tracer);
	                	return 64;
	              } catch(SoapFaultException sfe) {
	            	  // A SOAP fault whose code differs from the EBMS3-173621 code is an error
	            	  // from the partner and ends handling with 64. A fault with that code is
	            	  // treated as a reply with no content.
	            	  if( !sfe.getErrorCode().equalsIgnoreCase(EBMS3Util.getErrorCode("EBMS3-173621"))){
	            		  // A missing actor or detail is replaced by an empty string before it
	            		  // fills the EBMS3-173612 description.
	            		  String actor = sfe.getActor()==null?"":sfe.getActor();
	            		  String detail = sfe.getDetail()==null?"":sfe.getDetail(); 
	            		  String[] param = {sfe.getErrorCode(), sfe.getMessage(), 
	            				  actor,detail}; 
	            		  String errorCode2 = EBMS3Util.getErrorCode("EBMS3-173612"); 
	                 	  String des2 =  EBMS3Util.getErrorDescription("EBMS3-173612", param);
	                 	  ebXMLAuditLogForError(mCurrentAuditState, errorCode2, des2, 
	                 			  reply, tracer);
	                 	  trContext.removeHibernation(tracer);
	                	  trContext.setSyncReplyHint(64);
	            		  return 64;
	            	  }
	            	  // noContent is set only in this catch. The check below is still reached
	            	  // after a normal unpack, where it is false.
	            	  noContent = true;
	            	  tracer.warn("Received a no-content HTTP reply with status code " + mSyncReply.getStatusCode());
	              }
	              if( noContent ) {
	            	  
	                  String descrip = "Receive a message with no content.";
	                  // statusCode here may still hold the HTTP status, since it is reassigned
	                  // only on the duplicate path.
	                  ebXMLAuditLogForError(getAuditState(), statusCode, descrip, mSyncReply.getReplyMsg(), tracer);
		               	trContext.removeHibernation(tracer);
		               	trContext.setSyncReplyHint(64);
	      			  return 64;
	              }
	              // sendAdvisoryInfo returns at once unless the run mode is QA, so in other modes
	              // nothing is sent here.
	              sendAdvisoryInfo (syncReplyCont, execStateID, prevHints, tracer);
             } else if ("response".equals(syncMode) && mSyncReply.getStatusCode().equals("204") && trContext.isAckRequested()
            		 && !"pullTransaction".equals(mMessageContext.getOperationType())
            		 && !"pushAndPullTransaction".equals(mMessageContext.getOperationType())) {
				  //Empty sync response with status code 204 ends a one-way transaction
				  ebXMLAuditLogForError(getAuditState(), statusCode, mSyncReply.getStatusMsg(), mSyncReply.getReplyMsg(), tracer);
				  // An empty 204 reply when an ack was requested in "response" sync mode closes a
				  // one-way transaction. Pull and push-and-pull operations are excluded and
				  // continue to the state engine.
				  trContext.removeHibernation(tracer);
				  trContext.setSyncReplyHint(64);
				  return 64;
             }
            
            // syncReplyCont is still null when the reply had no content and no earlier branch
            // returned. The state engine then receives null.
            newHints = ebms3StateEngine.handleSyncReplyInMsh(syncReplyCont,
                     this, (EBMS3OBMSH)mMSHHandler, execStateID, prevHints, tracer);
             // After this line the reply's message is the parsed context, not the raw body.
             // postProcessMsg's third pass casts it as such.
             if(reply != null) {
              reply.setMessage((Object)syncReplyCont);
             }
         }  catch (ErrorListException ele) { 
        	 			int messageType = getMessageType(syncReplyCont);
        	 			tracer.error(ele);
        	        	if(4 != messageType && 5 != messageType && 1 != messageType){
	      		 		// In responseOnly sync mode the parsed reply is kept as the reply's
	      		 		// message and 128 is returned. postProcessMsg then continues without
	      		 		// cleanup, and its third pass builds and sends the ErrorList.
	      		 		if("responseOnly".equals(trContext.getRequestAction().getSyncMode())) {
	      		 			reply.setMessage((Object)syncReplyCont);
	      		 			trContext.setSyncReplyHint(128);
	      		 			return 128;
	      		 		}
	      		 		// Otherwise the error is audited as MESSAGE_ERROR, which also sends an
	      		 		// advisory and possibly a responder ack. On the push-and-pull response leg
	      		 		// the pull is then marked complete, and in every other case an
	      		 		// asynchronous ErrorList is sent back.
	      		 		auditLogForError("MESSAGE_ERROR", ele.getErrorCode(), ele.getMessage(), null, tracer);
	      		 		//support pull two-way push-and-pull MessageError
	      		 		if(trContext.getOperationInfo().isTwoWayPushAndPull()&&trContext.getPushPullState()==3) {
	      		 			trContext.setPullComplete(true);
	      		 			// A failure to persist the completed pull is audited under the
	      		 			// original error code but with the persistence message. It does not
	      		 			// stop the 64 result.
	      		 			try {
	      		 				EBMS3Hibernation.updateHibernation(trContext.getHibernationID(), trContext, 
	                                      trContext.getHibernationTimeout().longValue(), tracer);
	      		 			}  catch (B2BException b2be) {
	                			auditLogForError("MESSAGE_ERROR", ele.getErrorCode(), b2be.getMessage(), null, tracer);
	                		}
	                	}else {
	                		sendAsyncError(syncReplyCont,execStateID,prevHints,tracer);
	                	}
	      		 		return 64;
        	        }
        } catch (Exception be) {
                // Any other failure is audited with the raw reply, removes the hibernation and
                // returns 64, the same result as the bad-status exits.
                tracer.error(be);
                ebXMLAuditLogForError(mCurrentAuditState, null, be.getMessage(), reply, tracer);
                trContext.removeHibernation(tracer);
                trContext.setSyncReplyHint(64);
                return 64;
        }

         // Reached after the state engine has decided, or with 8 after a type 1, 4 or 5
         // ErrorListException. The value is kept on the transaction.
         trContext.setSyncReplyHint(newHints);
		return newHints;
	}
	
    /**
     * A public entry that audits the error as MESSAGE_ERROR before sending the ErrorList, the same
     * pair of steps handleSyncResponse performs inline.
     */
    public void handleAsyncError(EBMS3SyncReplyContext syncReplyCont,String execStateID,int prevHints,String errorCode,String errorMsg,BCTrace tracer) {
    	auditLogForError("MESSAGE_ERROR", errorCode, errorMsg, null, tracer);
		sendAsyncError(syncReplyCont, execStateID, prevHints, tracer);
    }

	/**
	 * Builds an ErrorList that answers the reply and injects it as an outbound message of type 4.
	 * For a host-initiated synchronous two-way operation nothing is sent. Otherwise the
	 * transaction status and a fresh hibernation ID are set first. Any failure is traced and
	 * rethrown unchecked.
	 */
	private void sendAsyncError(EBMS3SyncReplyContext syncReplyCont,
			String execStateID, int prevHints, BCTrace tracer) {
		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext)mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)messageContext.getCurrentTransactionContext();
		// The status value set here depends only on whether the host initiated the transaction,
		// and it is set before the error message is built.
		if (trContext.isHostInitiated()) {
		    EBMS3OperationInfo opInfo = (EBMS3OperationInfo)trContext.getOperationInfo();
		    if(opInfo.isTwoWayTransaction()&&"synchronous".equals(trContext
		    		.getRequestAction().getResponseReplyPattern())) {
				return;
			}
			trContext.setCurrentStatus(32);	
		}else{
			trContext.setCurrentStatus(1024);	
		}
		// A new RFC 2822 style ID is used as the hibernation ID, so the ErrorList's transaction is
		// keyed apart from the one it answers.
		trContext.setHibernationID(BCMimeMessage.getRFC2822MsgID()); 	
		//Send ErrorList
        AbstractMessage message = null;
        MessageData md = null;
        try {
        	// The reply's own ID becomes RefToMessageID and a new ID becomes its message ID, so
        	// the ErrorList refers to the message it rejects.
        	String  refId = syncReplyCont.getMessageID();
            syncReplyCont.setRefToMessageID(refId);
            syncReplyCont.setMessageId(BCMimeMessage.getRFC2822MsgID());
            message = EBMS3MessageFactory.createErrorMessage(syncReplyCont,
                        2);
      	    md = ((EBMS3OBMsgContext)messageContext).getBusinessMsg().getMessage();  	    
      	    OutputStream ostream = new ByteArrayOutputStream();
      	    // The SOAP bytes are read through getSoapAsByteArray after packageMessage has run, so
      	    // packaging must come first.
      	    message.packageMessage(ostream);     
      	    byte[] msgByte = message.getSoapAsByteArray();
      	    // The business message data now holds the ErrorList bytes, replacing what it held
      	    // before.
      	    md.setMessage(msgByte);
      	    
      	    md.setContentType("application/soap+xml");  
      	    // The new context copies the current one but carries the ErrorList data and message
      	    // type 4, and sSimulateBMHToMSHMessage hands it on as a new outbound message.
      	    EBMS3OBMsgContext errorMsgContent = new EBMS3OBMsgContext(messageContext, md);
      	    errorMsgContent.setMsgType(4);
      	    InterCompCommunicator.sSimulateBMHToMSHMessage(errorMsgContent);
		    System.out.println("return!");
          } catch (Exception e) {
        	  tracer.error(e);
        	  // The RuntimeException keeps the original as its cause. The caller in
        	  // handleSyncResponse has already returned no value for this path, so the exception
        	  // reaches its own caller.
        	  throw new RuntimeException(e.getMessage(), e);
          }
	}
     
    /**
     * Turns a service failure into an error reply. The cause is used when present. A
     * GtwyRuntimeException only triggers a responder ack or initiator ack with a null code. Every
     * other failure is traced and audited with a code and an expanded message. Every path then
     * marks the message failed and removes the hibernation before building the default error
     * reply.
     */
    protected ErrorReply  handleError(String execStateID, ServiceException srvExp, BCTrace tracer) {
        Throwable t = (srvExp.getCause()!=null)?srvExp.getCause():srvExp;
    	String errorCode = null;
    	EBMS3TransactionContext txContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		
		
    	String message = t.getMessage();
       	// In the gateway branch errorCode is still null and message is the raw cause text, so no
       	// audit entry is written here.
       	if (t instanceof GtwyRuntimeException) {
        	EBMS3Util.sendResponderOrAckForError(errorCode, message,
           	         mMessageContext, txContext, this, tracer);
        } else{
           	if (t instanceof EBMS3RuntimeException) {
       	    	 EBMS3RuntimeException ebEx = (EBMS3RuntimeException)t;
       	    	 errorCode = ebEx.getErrorCode();      	
           	}
       	    // The code comes from an EBMS3RuntimeException when it has one. Otherwise it falls
       	    // back to "500".
       	    if(null == errorCode) {
       	    	errorCode = "500";
       	    }       	    
       	    // Example: a BCRepositoryConnException gives "Error while accessing repository, "
       	    // followed by the full cause chain from extractFullCause. Any other class gives the
       	    // outbound-processing prefix.
       	    message = t instanceof BCRepositoryConnException ?
       	              "Error while accessing repository, " : 
       	              "Error while processing outbound message, ";
       	    message += MiscUtil.extractFullCause(t);
       	    
            tracer.error(message);
            tracer.error(srvExp);

            auditLogForError(mCurrentAuditState, errorCode, message, null, tracer);      
        }
        mMessageContext.setMsgFailed(true);
        txContext.removeHibernation(tracer);
       	return createDefaultErrorReply(tracer);
    	
    }
    
    /**
     * The base class prepares the cancel first. The hibernated transaction is then removed, so a
     * cancelled transaction is not resumed from hibernation.
     */
    @Override
    protected void prepareToCancelTransaction(String opID, int prevHints, BCTrace tracer) {
    	super.prepareToCancelTransaction(opID, prevHints, tracer);
    	
    	EBMS3TransactionContext trContext = (EBMS3TransactionContext)this.getMessageContext().getCurrentTransactionContext();
        trContext.removeHibernation(tracer);
    }    

    /**
     * Finds the transport for this exchange from the protocol binding between host and partner. A
     * host-initiated exchange uses the host's view for both the operation lookup and the default
     * transport. Otherwise the partner's view supplies the operation lookup and the host's view
     * the default. An operation that overrides its transport wins. Returns null when there is no
     * host, no binding or no view.
     */
    private IChannelInfo retrieveChannelInfo(BCTrace tracer) {
    	EBMS3TransactionContext trContext = (EBMS3TransactionContext)this.getMessageContext().getCurrentTransactionContext();
        IProtocolBinding protocol = null;
        IChannelInfo transport = null;

        IConfigReader reader = mMessageContext.getConfigReader();

        IParticipant host = getFromParticipant();       
        IParticipant tp = getToParticipant();
        protocol = reader.getProtocolBinding(host, tp);
        
        IProtocolBindingView pview = null;
        IProtocolBindingView hview = null;

        if(host != null) {
    		if(protocol != null) {
    			if(trContext.isHostInitiated() == true) {
    				pview = protocol.getView(host);
    				hview = pview;
    			} else {
    				pview = protocol.getView(tp);
    				hview = protocol.getView(host);
    			}
    		}
        }

        if (pview != null){                
           if(trContext.getOperationInfo()!=null) {
        	   IOperationBinding ob = pview.getOperationByPath(trContext.getOperationInfo().getOpID()); 
           
        	   // The operation binding's transport is used only when the binding exists and marks
        	   // its transport as overridden.
        	   if( ob != null && ob.isTransportOverriden() ) {                                           
        		   transport = ob.getPrimaryTransport();
        	   }
           }
          
           // Falls back to the host view's primary transport. hview is never null here, because it
           // is set whenever pview is.
           if(transport == null) {
              transport = hview.getPrimaryTransport();
           } 

	      //set Response's endpointUrl if exist
              if(trContext.getOperationInfo().isTwoWayPushAndPull()&&trContext.getPushPullState() == 3&&
			  !StringUtils.isBlank(trContext.getOperationInfo().getResponseAction().getEndpointURL())){
		  // On the push-and-pull response leg with a non-blank response endpoint URL, the URL is
		  // set on the object returned by copy() rather than on the configured transport.
		  IChannelInfo cloneTransport = (IChannelInfo)transport.copy();
	      	  cloneTransport.setUrl(trContext.getOperationInfo().getResponseAction().getEndpointURL());
	      	  return cloneTransport; 
              }
         }

        return transport;
    }
    
    /**
     * Public form for callers that pass an execution state. The state is not used in the lookup.
     */
    public IChannelInfo retrieveChannelInfo(String execStateID, BCTrace tracer) {
    	return this.retrieveChannelInfo(tracer);
    }
    
    /**
     * Builds the transport wrapper from the channel found by retrieveChannelInfo. For HTTP
     * wrappers, automatic header generation is turned off.
     */
    public TransportConfigWrapper fetchTransportConfigWrapper(String execStateID,
    		                                        BCTrace tracer) {
    	
    	IChannelInfo configTr = this.retrieveChannelInfo(execStateID, tracer);
    	Object o = TransportConfigWrapper.sCreateConfigTrWrapper(
                        mMessageContext, configTr, tracer);
        if (o instanceof HttpConfigWrapper) {
            HttpConfigWrapper wrapper = (HttpConfigWrapper) o;
            wrapper.setAutoGenHeaders(false);
        }
        return (TransportConfigWrapper)o;
    }
    
    
    /**
     * Runs under the instance lock. The base class stores the data first, then the operation is
     * refused when its transaction context is gone or when handleException has already recorded a
     * "MessageError" exception. For the "processor" state with data, it fills in missing operation
     * info and decides whether the request file may be cleaned up.
     */
    @Override
    protected synchronized int setServiceData(String execStateID, int hints,
    		Object data) {

    	int newhints = super.setServiceData(execStateID, hints, data);

    	// Both checks throw EBMS3RuntimeException after the base class has already stored the
    	// data.
    	if (mMessageContext.getCurrentTransactionContext() == null) {
    		throw new EBMS3RuntimeException("The Operation is terminiated.");
    	}
    	if (mMessageContext.getException() != null
				&& StringUtils.equals(mMessageContext.getException()
						.getErrorCode(), "MessageError")) {
			throw new EBMS3RuntimeException("The Operation is MessageError! Terminiated.");
		}

    	getTracer(execStateID);

    	if("processor".equals(execStateID)) { // processing the user data.
    		if(data != null) {
    			EBMS3TransactionContext trContext = (EBMS3TransactionContext)this.getMessageContext().getCurrentTransactionContext();
    			// When the request action has no IOperationInfo, one is built from the context's
    			// from and to participants and operation ID and attached to the request action.
    			if(trContext.getOperationInfo().getIOperationInfo()==null && mMessageContext instanceof EBMS3OBMsgContext) {
    				//Deal the transaction based on the operation
                    String opID = mMessageContext.getOperationID();
                    IParticipant from = mMessageContext.getFromParticipant();
                    IParticipant to = mMessageContext.getToParticipant();
                    EBMS3OperationInfo ebms3OpInfo = new EBMS3OperationInfo(
                                from, to,opID, 0, true);
                    IOperationInfo opInfo = ebms3OpInfo == null? null :ebms3OpInfo.getIOperationInfo();
    				trContext.getOperationInfo().getRequestAction().setOperationInfo(opInfo);	

                }
    			
    			SyncReply reply = getSyncReply();
    			//Check the sync reply's StatusCode and decide to clean up the original request file or not.
    			EBMS3Action action = trContext.getCurrentAction();
    			String syncMode = null;
    			boolean isAckRequested = false;

    			// Without a current action nothing about cleanup changes, so the flag keeps its
    			// earlier value.
    			if (action!=null) {
    				syncMode = action.getSyncMode();
    				isAckRequested = trContext.isAckRequested();
    				action.getMaxNumRet();
    				
    				// In "response" sync mode, a "699" reply with an ack requested keeps the file.
    				// Any other status in that mode enables cleanup, which doCleanupFiles performs
    				// later. Other sync modes leave the flag alone.
    				if ("response".equals(syncMode)) {
    					if(reply.getStatusCode().equals("699") &&isAckRequested) {
    						boolean isRetry = false;
    						if(mMessageContext instanceof EBMS3OBMsgContext) {
    							isRetry = ((EBMS3OBMsgContext)mMessageContext).isRetry();
    							((EBMS3OBMsgContext)mMessageContext).setRetry(true);
    						}
    						if(mMessageContext instanceof EBMS3OBMsgContext) {
    							((EBMS3OBMsgContext)mMessageContext).setRetry(isRetry);
    						}
    					}else {
    					    cleanupFiles(true);
    					}
	        		} 
				
    			}
    		}
    	}
    	return newhints;
    }
    
    /**
     * For inbound reply contexts, the result is whether a SyncReply is attached. For outbound
     * contexts it is false without a transport or when the transport is the request side, and
     * otherwise true only when the request action's response pattern is "synchronous".
     */
    @Override
    public boolean isSyncResponse(BCTrace tracer) {
        if( mMessageContext instanceof IBMsgReplyContext ) {
            IBMsgReplyContext repCont = (IBMsgReplyContext) mMessageContext;
            SyncReply syncReply = repCont.getSyncReply();         
            if( syncReply != null ) {
                return true;
            }
            return false;
        }else {
        	// Any context other than an inbound reply is cast to EBMS3OBMsgContext, so another
        	// class fails with ClassCastException.
        	EBMS3OBMsgContext msgC = (EBMS3OBMsgContext) this.getMessageContext();  
        	if(msgC.getTransport()==null)  return false;
        	if(msgC.getTransport().isRequest())  return false;
        	else{
        	    EBMS3TransactionContext trContext = (EBMS3TransactionContext) msgC.getCurrentTransactionContext();	    
        	    return trContext.getOperationInfo().getRequestAction().getResponseReplyPattern().equals("synchronous");	    
        	}
        }
    }
        
    /**
     * Maps the outbound transport's flavor to a service-type string. A missing channel or an
     * unlisted flavor gives "FILE". Example: HTTPS gives "HTTPS", while FTPS, AS3 over FTP or
     * FTPS, JMS and TIBRV also give "FILE".
     */
    protected String inferMsgServiceType(BCTrace tracer) {
        String msgType = "FILE";
        IParticipant toPartner = getToParticipant();
        IParticipant fromPartner = getFromParticipant();
        BCTransportType confTrType = null;
        IChannelInfo confTr = null;

        try{
            confTr = this.retrieveChannelInfo(tracer);
            if( confTr != null ) {
                confTrType = confTr.getFlavor();
            }
        } catch(Exception exp) {
            // A lookup failure marks the message failed, audits it with no state or code, and
            // rethrows as GtwyRuntimeException. Building the message calls getName on both
            // participants, so neither may be null.
            mMessageContext.setMsgFailed(true); 
            String errorMsg = "Error retrieving outbound transport for partner="+
                              toPartner.getName() + ", host=" +
                              fromPartner.getName();
            auditLogForError(null, null, errorMsg, null, tracer);
            tracer.error(errorMsg);
            tracer.error(exp);
            throw new GtwyRuntimeException(errorMsg, exp);
        }

        if( confTrType != null ) {
            if( confTrType.equals(BCTransportType.AS2_HTTP) ) {
                msgType = "AS2_HTTP";
            } else if( confTrType.equals(BCTransportType.AS2_HTTPS) ){
                msgType = "AS2_HTTPS";
            } else if( confTrType.equals(BCTransportType.AS1_EMAIL) ){
                msgType = "AS1";
            } else if( confTrType.equals(BCTransportType.SMTP) ){
                msgType = "EMAIL";
            } else if( confTrType.equals(BCTransportType.FTP) ){
                msgType = "FTP";
            } else if( confTrType.equals(BCTransportType.HTTP) ){
                msgType = "HTTP";
            } else if( confTrType.equals(BCTransportType.HTTPS) ){
                msgType = "HTTPS";
            } else if( confTrType.equals(BCTransportType.HTTPSCA) ){
                msgType = "HTTPSCA";
            } else if( confTrType.equals(BCTransportType.FTPS) ){
                msgType = "FILE";
            } else if( confTrType.equals(BCTransportType.AS3_FTP) ){
                msgType = "FILE";
            } else if( confTrType.equals(BCTransportType.AS3_FTPS) ){
                msgType = "FILE";
            } else if( confTrType.equals(BCTransportType.JMS) ){
                msgType = "FILE";
            } else if( confTrType.equals(BCTransportType.TIBRV) ){
                msgType = "FILE";
            }
        }
        return msgType;
    }          
    
    @Override
    public void logSyncResponse(String execStateID, int prevHints, BCTrace tracer) {
        setCurrentAuditState("SEND_TO_TP");
        String status = "PENDING";
        String state = mCurrentAuditState;
        String description = "Internal System Error";
        String message = null; 
        String statusCode =null;
        if( mSyncReply != null ) {    
            statusCode = mSyncReply.getStatusCode();
        	if(RuntimeUtils.sIsGoodStatus(statusCode)){
        		String msgType = EBMS3Util.getEBMS3MsgType(mMessageContext); 
		    	description =  mSyncReply.getStatusMsg(); 
                if(msgType != null){
                	if(msgType.equals("Request")){ 
                		 EBMS3TransactionContext trContext = (EBMS3TransactionContext) this.getMessageContext()
                         .getCurrentTransactionContext();
                		 // A request sent after an error was flagged is logged as ERROR_SENT_TO_TP
                		 // with status ERROR, even though the partner accepted it.
                		 if (trContext.isErrorOccur()) {
                			 state = "ERROR_SENT_TO_TP";
                			 description = EBMS3Util.getLogDescription("EBMS3-170199", null);
                         	 status = "ERROR"; 
                		 } else {
	                		 description = EBMS3Util.getLogDescription("EBMS3-170157", null);	 
                		 }
                	}else if(msgType.equals("MshAck")){
    		    		description = EBMS3Util.getLogDescription("EBMS3-170191", null);
                	}else if(msgType.equals("Receipt")){
    		    		description = EBMS3Util.getLogDescription("EBMS3-170159", null);
                	}else if(msgType.equals("Response")){
		    			description = EBMS3Util.getLogDescription("EBMS3-170165", null);
        	        }else if(msgType.equals("Error")){
        	        	state = "ERROR_SENT_TO_TP";
    		    		description = EBMS3Util.getLogDescription("EBMS3-170199", null);
                    	status = "ERROR";
        	        }else if(msgType.equals("Exception")){
		    			description = EBMS3Util.getLogDescription("EBMS3-170155", null);
        	        	status = "ERROR";
        	        }
                }
        	} else{
        		status = "ERROR";  
        		 
        		// Only on a bad status is the reply body kept as a string for the audit entry.
        		MessageData messageData = mSyncReply.getReplyMsg();
        		if(messageData != null){
        			message =  messageData.getMsgAsString(tracer);	
        		}
        		description = mSyncReply.getStatusMsg();
        	}
		}
		 if("ERROR".equals(status)){
			String  parentID = mMessageContext!=null?((OBMessageContext)mMessageContext).getParentID():null;
			 // The state is mapped through getEBXMLState only on this path. The non-error path
			 // maps it later inside auditLog.
			 state = (mMessageContext != null) ? EBMS3Util.getEBXMLState(state, mMessageContext) : state;
			 EBMS3TransactionContext trContext = (EBMS3TransactionContext)this.getMessageContext().getCurrentTransactionContext();
			 if (trContext != null) {
				 trContext.setErrorOccur(true);
			 }
			 // A description starting with "Failed to connect to" adds a separate audit entry for
			 // an EBMS:0005 connection failure. auditLogForError also sends the advisory and the
			 // ack for it.
			 if(description.startsWith("Failed to connect to")) {
	    		 EBMS3MessageValidationError errorContent = 
	               new EBMS3MessageValidationError("EBMS:0005", "ConnectionFailure",
	            		    					     "failure", "Communication");
	        	 errorContent.setOrigin("ebMS");
	        	 errorContent.setRefToMessageInError(mMessageContext.getMessageID());
	           	 errorContent.setErrorDetail("");
	           	 String[] missParams = {mMessageContext.getMessageID()}; 
	        	 String errorCode = EBMS3Util.getErrorCode("EBMS3-173204");
	        	 String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173204", missParams);
	              auditLogForError(state, errorCode, errorMsg, null, tracer);
			 }
	         EBMS3Util.auditLog(mMessageContext, state, status, description, (Object)message, null , parentID,this.setAuditAuxFields(null), this.getHostInitiates(), tracer);
		 }else {
	    	 if (mMessageContext instanceof EBMS3IBMsgReplyContext) {
	    		 EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) ((EBMS3IBMsgReplyContext) mMessageContext)
	    		 .getInboundContext();
	    		 // An inbound reply whose request was a duplicate under elimination is logged as
	    		 // COMPLETED instead of PENDING.
	    		 if (ibMsgContext!=null&&ibMsgContext.isDupElimination() && ibMsgContext.isDuplicated()) {
	    		     status = "COMPLETED";
	    		 }
	    	    } else if (mMessageContext instanceof EBMS3OBMsgContext) {		 
			     EBMS3OBMsgContext ebms3Obctx = (EBMS3OBMsgContext)mMessageContext;
			     //For TP pull user message case 
			     if (ebms3Obctx.isToBePulled()) {
			        // An outbound message stored for the partner to pull is logged as a response
			        // to the private process instead.
			        state = "RESPONSE_TO_PP";
			        description = EBMS3Util.getLogDescription("EBMS3-170153", null);
			     }
		    }
	    	 
			// The suffix tells the four-argument auditLog to strip it and write no payload.
			// Example: "SEND_TO_TP" becomes "SEND_TO_TP_SYNC_RESPONSE" here and is logged as
			// "SEND_TO_TP".
			state = state + "_SYNC_RESPONSE";
			 EBMS3TransactionContext trContext = (EBMS3TransactionContext) this
             .getMessageContext().getCurrentTransactionContext();
             int pushPullState = trContext.getPushPullState();
	         // For two-way push-and-pull, the entry is written only for host-initiated
	         // transactions in push-pull state 1 or 3. Other states write nothing here.
	         if(trContext.getOperationInfo().isTwoWayPushAndPull()) {
                 if ((pushPullState == 1 ||pushPullState==3)
                  && trContext.isHostInitiated()) {
                     auditLog(state, status, description, tracer);
                 }
             }else {
                 auditLog(state, status, description, tracer);
              }
				    
		     }     
    }       
        
    /**
     * The HTTP handler is bound to this service, so its packaging and sending calls come back to
     * these audit and reply methods.
     */
    protected OBMSH fetchHTTPHandler() {        
        return new EBMS3OBHTTPHandler(this);
    }
    
    /**
     * Builds the SyncReply returned to the partner on the inbound side. Status, message, failure
     * flag and transport type come from an inbound reply context, and they default to 200/OK
     * otherwise. The reply body is packed as MIME, recorded for duplicate detection in synchronous
     * mode, and the responder ack is sent. The result always carries its message as bytes when it
     * was a file reference or a stream.
     */
    protected  SyncReply createSyncReplyWrapper() {
    	BCTrace tracer = getTracer("createSyncReply");
        String statusCode = "200";
        String statusMsg = "OK";
        boolean error = false;
        boolean wasFileTransport = false;
        String messageId = null;
		if( mMessageContext instanceof IBMsgReplyContext ) {
    		statusCode = ((IBMsgReplyContext)mMessageContext).getReplyStatusCode();
    		statusMsg = ((IBMsgReplyContext)mMessageContext).getReplyStatusMsg();
    		error = ((IBMsgReplyContext)mMessageContext).getMsgFailed();
    		 
    		IBMessageContext ibMsgContext = ((IBMsgReplyContext) mMessageContext).getInboundContext();
    		GatewayTransport transport = ibMsgContext.getTransport();
    		String type = transport.getType();
    		// Only a FILE inbound transport makes the reply get populateSyncReplyForFileTransport
    		// below.
    		wasFileTransport = "FILE".equals(type);
    		EBMS3TransactionContext trContext = (EBMS3TransactionContext)this
                .getMessageContext().getCurrentTransactionContext();
    		// On the inbound side the hibernation ID is the key stored with the duplicate entry.
    		// On the outbound side the message ID is used.
    		messageId = trContext.getHibernationID();	
    		 
 
    	}else if (mMessageContext instanceof EBMS3OBMsgContext){
    		messageId = ((EBMS3OBMsgContext) mMessageContext).getMessageID();
    		 
    		
    	}
		MessageData md = mMessageContext.getBusinessMsg().getMessage();
		SyncReply reply = null;
		// When the business message already holds a SyncReply, that reply is reused and its inner
		// message becomes the business message. Otherwise a new reply wraps the current business
		// message.
		if(md.getMessage() instanceof SyncReply){
			reply = (SyncReply)md.getMessage();
			mMessageContext.getBusinessMsg().setMessage(reply.getReplyMsg());
		}else{
			reply = new SyncReply( 
            statusCode, statusMsg, mMessageContext, null,
            error);
			reply.setReplyMsg(mMessageContext.getBusinessMsg().getMessage());
			 
		}

        if( wasFileTransport ) {
            populateSyncReplyForFileTransport( reply, tracer );
        }
        
        EBMS3TransactionContext trContext = (EBMS3TransactionContext)this
        .getMessageContext().getCurrentTransactionContext();
        String description =  EBMS3Util.getLogDescription("EBMS3-170165", null);
        // This state always carries the _SYNC_RESPONSE suffix, so auditLog strips it and logs no
        // payload.
        String tempState = "RESPONSE_SENT_TO_TP" + "_SYNC_RESPONSE";
        String tempStatus = "PENDING";
        String msgType = EBMS3Util.getEBMS3MsgType(mMessageContext);
        
        // getEBMS3MsgType must return a non-null value here, since equals is called on it
        // directly.
        if(msgType.equals("Exception")){
        	description = EBMS3Util.getLogDescription("EBMS3-170155", null);
        	tempState = "EXCEPTION_SENT_TO_TP" + "_SYNC_RESPONSE";
        	tempStatus = "ERROR";
        }
	    auditLog(tempState, tempStatus, description, tracer);

        String tpName = getToParticipant().getName();
        if( reply.getReplyMsg() != null ) {
        	String tempMsgType = null;
        	// The subject is captured before sUpdateMimeMessageContent runs and is put back on the
        	// business message after it, in both the normal and the failing path.
        	if( (mMessageContext instanceof EBMS3OBMsgContext||mMessageContext instanceof IBMsgReplyContext) && mMessageContext.getBusinessMsg() != null && 
        			mMessageContext.getBusinessMsg().getMessage() != null){
        		tempMsgType = mMessageContext.getBusinessMsg().getMessage().getSubject();
        	}
           // Example: a partner named "PartnerB" gives the key "ebxmlmime_PartnerB".
           tpName = "ebxmlmime" + "_" + tpName;
           MessageContextUtil.sUpdateMimeMessageContent(
                (OBMessageContext)mMessageContext, reply.getReplyMsg().getMessage(), tpName, true, tracer);
           // The reply is rebuilt so it keeps the earlier reply's headers but points at the
           // repackaged business message.
           reply = new SyncReply( 
                    statusCode, statusMsg, mMessageContext, reply.getHeadersMap(),
                    error);
           md = mMessageContext.getBusinessMsg().getMessage();
            try {
                reply.setReplyMsg(md);

			    // Only for a synchronous response pattern is the duplicate entry updated with this
			    // reply and its key, file cleanup switched off, and the responder ack sent with
			    // "createSyncReply" as its execution state.
			    if(trContext.getOperationInfo().getRequestAction().getResponseReplyPattern().equals("synchronous")){
				EBXMLDupDetectAccessImpl dupImpl = EBXMLDupDetectAccessImpl.getInstance();
				dupImpl.update(trContext.getAuditContext(), trContext.getLastDuptransactionEntry(), reply, messageId, tracer);
				cleanupFiles(false);
				if(tempMsgType != null){
					mMessageContext.getBusinessMsg().getMessage().setSubject(tempMsgType);
				}	
				
				toDoResponseAck(null, "createSyncReply", 0, tracer);

				}

		      // A message held as a file reference is replaced by a stream over that file before
		      // being set on the reply.
		      if(md.isMsgAReference()) {
		    	  md.setMessage(new BufferedFileInputStream(md.getKnownReference(),false));
		      }
		      
		      reply.setReplyMsg(md);
		    	    
			 } catch (Exception ex) {	
			    tracer.error(ex);
			    // If packaging or duplicate update fails, responseOnly mode still restores the
			    // subject and sends the responder ack. Other modes only trace the error.
			    if(trContext.getOperationInfo().getRequestAction().getSyncMode().equals("responseOnly")) {
				      if(tempMsgType != null){
				        mMessageContext.getBusinessMsg().getMessage().setSubject(tempMsgType);
			          }	
				    toDoResponseAck(null, "createSyncReply", 0, tracer);

			        }
		}
        }
        // A file reference is read into bytes and an InputStream is drained into bytes, so the
        // returned reply is independent of open files and streams.
        md = reply.getReplyMsg();

        if(md.isMsgAReference()) {
      	  md.setMessage(md.getMsgAsBytes());
      	  reply.setReplyMsg(md);
        } else if(md.getMessage() instanceof InputStream) {
      	  md.setMessage(md.getMsgAsBytes(tracer));
        }
		return reply;
    }
        
    /**
     * Does no packaging. preProcessMsg packages through the state engine and returns its result
     * instead.
     */
    public int packageMsg(String execStateID, int prevHints, BCTrace tracer) throws ServiceException {        
        return 8;
    }

    /**
     * Sends an advisory to the private process describing the reply. The code and text depend on
     * the reply's message type, and types 0 and 3 produce one only when the reply carries an
     * acknowledgement. Any type left without a status code sends nothing.
     */
    public void sendBoAdvisory(EBMS3SyncReplyContext syncReply, String execStateID, int prevHints, BCTrace tracer) {
    	
        String statusCode = null;
        String statusMsg = null;

    	if (syncReply == null) return;
    	
    	switch(syncReply.getMessageType()) {
    	case 0:
    	case 3:
    		if(syncReply.isHasAcknowledgement()) {
    			String[] params = { syncReply.getRefToMessageID() };        	         
            statusCode = EBMS3Util.getErrorCode("EBMS3-171653");
            statusMsg = EBMS3Util.getInfoDescription("EBMS3-171653",
                                params);
    		}
    		break;
    	case 1:
   		    String[] params = { syncReply.getRefToMessageID() };        	         
            statusCode = EBMS3Util.getErrorCode("EBMS3-171653");
            statusMsg = EBMS3Util.getInfoDescription("EBMS3-171653",
                                params);
    		break;
    	case 2:
   		    String[] params2 = { syncReply.getRefToMessageID() };        	         
            statusCode = EBMS3Util.getErrorCode("EBMS3-171651");
            statusMsg = EBMS3Util.getInfoDescription("EBMS3-171651",
                                params2);
    		break;
    	case 4:
    		
    		// Example: severity "failure" with first error code "EBMS:0004" gives the single
    		// parameter "failure, errorCode=EBMS:0004".
    		String[] params3 = { syncReply.getErrorList().getSeverity()+
    				", errorCode="+syncReply.getErrorList().getFirstErrorCode()};        	         
            statusCode = EBMS3Util.getErrorCode("EBMS3-173613");
            statusMsg = EBMS3Util.getErrorDescription("EBMS3-173613",
                                params3);
    		break;
    	case 5:
    		String[] params4 = null;
    		// Without a SOAP fault the parameter array stays null and the description is built
    		// without parameters.
    		if(syncReply.getSOAPFault() !=null) {
    	    params4 = new String[] {
    		    syncReply.getSOAPFault().getFaultCode(),
                syncReply.getSOAPFault().getFaultRole(),
			    syncReply.getSOAPFault().getFaultActor(),
			    syncReply.getSOAPFault().getFaultString() };
    		}

    	         
            statusCode = EBMS3Util.getErrorCode("EBMS3-173612");
            statusMsg = EBMS3Util.getErrorDescription("EBMS3-173612",
                                params4);
    		break;
    	case 6:
    		String[] params5 = {syncReply.getRefToMessageID(),""};
    		if( syncReply.getBusinessException() !=null ) {
    	        params5[1] =   syncReply.getBusinessException().getReason();
    		}
    		// Exception types are matched by exact string. Anything other than the two named types
    		// gets the EBMS3-173650 code.
    		if("receiptExcepiton".equals(syncReply.getExceptionType())) {
    			statusCode = EBMS3Util.getErrorCode("EBMS3-173651");
                statusMsg = EBMS3Util.getErrorDescription("EBMS3-173651",
                                   null);	
    		}else if("acceptanceException".equals(syncReply.getExceptionType())) {
    			statusCode = EBMS3Util.getErrorCode("EBMS3-173652");
                statusMsg = EBMS3Util.getErrorDescription("EBMS3-173652",
                                   null);
    		}else{
    			statusCode = EBMS3Util.getErrorCode("EBMS3-173650");
                statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650",
                                  null);
    				
    		}
    		break;
    	default:
    		break;
    	}
    	
    	if(statusCode != null) {
    	    // The advisory goes out under the "ADVISORY.SIGNALS" subject through sendRVtoPP, so a
    	    // transport failure is audited rather than thrown.
    	    RequestMsgData formattedBoMsg =  EBMS3Util.formatAdvisoryBoMsgData(mMessageContext,
        			syncReply, this,statusCode, statusMsg, "ADVISORY.SIGNALS",execStateID, prevHints,tracer);    	
        	sendRVtoPP(formattedBoMsg, execStateID, prevHints, tracer);
    	}

    }
    
    public Object sendRVtoPP(RequestMsgData formattedBoMsg, String execStateID, int prevHints, BCTrace tracer) {
    	try {
        	  return BoCommunicator.sSendMsg(formattedBoMsg, mMessageContext, 
        			  this.getBoInterceptor(), tracer);
            } catch(RuntimeTransportException ex) {
            	String errorMsg = "Error sending inbound message to private process,"+
            						" details: "+ex.getMessage();
            	tracer.error(errorMsg);
            	tracer.error(ex);
            	auditLogForError("ACK_TO_PP", null, errorMsg, null, tracer);
            	return null;
            }   	
    }
    
    /**
     * Builds the INITIATOR.ACK sent to the private process from the operation info and the
     * transaction. The trading partner is recorded as the "from" party and the host as the "to"
     * party. Returns null when the message data fails validation, in which case the failure is
     * audited and sendBoMsgToPP sends nothing.
     */
    private RequestMsgData createInitiatorAck(BCTrace tracer) {
        String errorMsg = null;
        EBMS3RequestMsgData requestData = null;
        EBMS3OBMsgContext ibMsgContext = (EBMS3OBMsgContext)getMessageContext();
        EBMS3TransactionContext tCtxt = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();     
        EBMS3OperationInfo opInfo = (EBMS3OperationInfo)tCtxt.getOperationInfo(); 
        String protocolName = mMessageContext.getProtocolName();
        EBMS3InitiatorAck iAck = new EBMS3InitiatorAck();
        iAck.setStandardID(protocolName);
        iAck.setTPName(getToParticipant().getName());
        iAck.setOperationID(ibMsgContext.getOperationID());         
        iAck.setOrganization(opInfo.getOrgnization() );
        iAck.setBusinessProcess(opInfo.getBusinessProcess());
        iAck.setBusinessProcessVersion(opInfo.getBusinessProcessVersion());
        iAck.setTransactionName(opInfo.getTransactionName());
        // The agreement reference value becomes the CPA ID. The AgreementRef is freshly created,
        // so its value may be null if the transaction has none.
        AgreementRef aRef = new AgreementRef();
		aRef.setValue(tCtxt.getAgreementRefValue());
		aRef.setType(tCtxt.getAgreementRefType());
		
		String specID = null;
		if(aRef != null) {
			specID = aRef.getValue();
		}
				
		iAck.setCpaID(specID);
        iAck.setConversationID(tCtxt.getConversationID());
        iAck.setMessageID(ibMsgContext.getMessageID());
        // A negative sequence number is left out. Example: 0 is sent as "0", and -1 is omitted.
        if(ibMsgContext.getSequenceNo()>=0){
            iAck.setSequenceNo(Integer.toString(ibMsgContext.getSequenceNo()));
        } 
        iAck.setTrackingID(tCtxt.getTrackingID());

        iAck.setClosure(ibMsgContext.getClosureID());
        iAck.addFromTP(1, tCtxt.getTpName(), tCtxt.getTpDomain(), tCtxt.getTpId(),"tradingPartner");
        iAck.addToTP(1, tCtxt.getHostName(), tCtxt.getHostDomain(), tCtxt.getHostId() );        
        try {
                // Sent with certified delivery and the smart-route information, with a fixed
                // correlation ID of "global".
                requestData = new EBMS3RequestMsgData(
                        iAck.getAEDataSource(), mMessageContext, protocolName,
                        "InitiatorAck", "INITIATOR.ACK",
                        BoCommunicator.BO_COMM_QOS_CERTIFIED,getSmartRouteInformation(null, tracer));          
                requestData.setCorrelationID("global");
            
        } catch (MsgDataValidationError ex) {
            errorMsg = "Internal error while constructing msg to be sent to private" +
            		         " process, details: "+ex.getMessage();
            tracer.error(errorMsg);
            tracer.error(ex);
        }


        if( errorMsg != null ) {
        	this.auditLogForError("ACK_TO_PP", null, errorMsg, null, tracer);
        }
        
        return requestData;    	
    }   
    
    
    /**
     * Returns null, and that value is passed to every BoCommunicator send made by this class
     * except sendAdvisoryInfo.
     */
    protected BoInterceptor getBoInterceptor(){
    	return null;
    }
    
    /**
     * Audits a message sent to the private process. When an error was flagged, it writes
     * ERROR_SENT_TO_PP against the sync reply, or against the context for non-two-way operations
     * only. Without an error, it writes RESPONSE_SENT_TO_PP for a sync reply or a pulled message.
     * Otherwise it writes ADVISORY_SENT_TO_PP, which stays PENDING when an ack, a two-way exchange
     * or push-and-pull is expected.
     */
    protected void logMsgSentToBo(Object rawSentMsg, EBMS3SyncReplyContext syncReply,  BCTrace tracer) {    
    	String description = EBMS3Util.getLogDescription("EBMS3-170163", null);
    	EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
        if (trContext!=null && trContext.isErrorOccur()) {
        	 if(syncReply !=null) {
		     // The sync reply's own audit fields are used, because setAuditAuxFields is given the
		     // reply.
		     EBMS3Util.auditLog(syncReply, "ERROR_SENT_TO_PP", "ERROR", description, rawSentMsg, null,
	    			          null, this.setAuditAuxFields(syncReply), this.getHostInitiates(), tracer);	
        	 } else if(!trContext.getOperationInfo().isTwoWayTransaction()) {
        		 EBMS3Util.auditLog(mMessageContext, "ERROR_SENT_TO_PP", "ERROR", description, rawSentMsg, null,
   	        			          null, this.setAuditAuxFields(syncReply), this.getHostInitiates(), tracer);	
        	 }
        }else{
	        if(syncReply!=null){
	        	//Audit log the first response
		   	     EBMS3Util.auditLog(syncReply, "RESPONSE_SENT_TO_PP","COMPLETED", description, rawSentMsg, "InitiatorResponse",
		    			          null, this.setAuditAuxFields(syncReply), this.getHostInitiates(), tracer);	
	        }else if(((EBMS3OBMsgContext)mMessageContext).isToBePulled()){
        	 //Log PullResponse which is sent to back-end.
	        	 EBMS3Util.auditLog(mMessageContext, "RESPONSE_SENT_TO_PP", "COMPLETED", description, rawSentMsg, null,
	        			          null, this.setAuditAuxFields(syncReply), this.getHostInitiates(), tracer);	
	         }else{
	    		    String status = "COMPLETED";
	    		    EBMS3OperationInfo opInfo = (EBMS3OperationInfo)trContext.getOperationInfo();
	    		    if(trContext.isAckRequested()||opInfo.isTwoWayTransaction()
	    		    		||opInfo.isTwoWayPushAndPull()) {
	    		    	status = "PENDING";
	    		    }
	    	        EBMS3Util.auditLog(mMessageContext, "ADVISORY_SENT_TO_PP", status, description, rawSentMsg, null,
	    		    			          null, this.setAuditAuxFields(syncReply), this.getHostInitiates(), tracer);
	         }
    	}  	    
    
    }
    
    /**
     * The four-argument audit writes the business message as payload unless the state carries
     * _SYNC_RESPONSE. The duplicate-state check uses the stripped state before it is mapped by
     * getEBXMLState. Pulled duplicates get a DUP_ prefix and their own description.
     * Non-repudiation setup failures are traced only.
     */
    protected void auditLog(String state, String status, String description, BCTrace tracer) {
        String parentID = mMessageContext!=null?((OBMessageContext)mMessageContext).getParentID():null;
        boolean isLogSyncResp = false;
        Object data = null;
        
        if(state.endsWith("_SYNC_RESPONSE")){
        	isLogSyncResp = true;
        	// Every occurrence of the suffix is removed. Example:
        	// "RESPONSE_SENT_TO_TP_SYNC_RESPONSE" becomes "RESPONSE_SENT_TO_TP".
        	state = state.replaceAll("_SYNC_RESPONSE", "");
        }
        
        if (this.outboundStateReached(state)){
        	 return;
        }
        
        MessageData msgData = null;
        if(isLogSyncResp) {
        	msgData = null;
        }else {
            msgData = mMessageContext.getBusinessMsg().getMessage();
        }

        if( msgData != null ) {
            if( msgData.isMsgAReference() ) {
                String fileName = msgData.getMsgReference();
                try{
                    // A file reference is opened as a stream for the audit call. If opening fails,
                    // the file name is logged instead.
                    data = (Object)(new BufferedFileInputStream(fileName, false));
                } catch (Exception ex) {
                    data = (Object)fileName;
                    String errorMsg = "Error Audit Log in get Message Reference , details: "+ex.getMessage();
                    tracer.error(errorMsg);
                    tracer.error(ex);                   
                }
            }else { 
                data = msgData.getMessage();
            }
        } 

		boolean hostInitiates = this.getHostInitiates();
        
        state = EBMS3Util.getEBXMLState( state, mMessageContext);
		// if it is pulled user msg here change the description to a suitable value.
		description = EBMS3Util.getLogAckDescription(state, description, mMessageContext);
        // The current audit state is set to the mapped state before any DUP_ prefix is added, so
        // the prefix appears only in the written entry.
        setCurrentAuditState(state);       
        String sequenceNo = this.setAuditAuxFields(null);
        if (mMessageContext instanceof EBMS3OBMsgContext) {
			EBMS3OBMsgContext ebms3ObCont = (EBMS3OBMsgContext) mMessageContext;
			if (ebms3ObCont.getOperationType().equals("pullTransaction")
					&& ebms3ObCont.isDuplicated()) {
				state = "DUP_" + state;
				description = EBMS3Util.getLogDescription("EBMS3-170207", null);
			}        		 
		}
        EBMS3Util.auditLog(mMessageContext, state, status, description, data, null, parentID,sequenceNo, hostInitiates, tracer);  
        // The stream opened above is closed after the audit call. A close failure is traced and
        // not thrown.
        if ( data != null && data instanceof BufferedFileInputStream) {
           try{
                ((BufferedFileInputStream)data).close();            
            }catch (Exception e) {
            	String errorMsg = "Error close BufferedFileInputStream in AuditLog, details: "+e.getMessage();
                tracer.error(errorMsg);
                tracer.error(e);                
            }
        }

        try {
        	EBMS3Util.setupNR(state,status,description,mMessageContext, tracer, hostInitiates,null);    	
        }catch (Exception ex) {
           String errorMsg = "Error NR Log, details: "+ex.getMessage();
           tracer.error(errorMsg);
           tracer.error(ex);
        }
    }    

    /**
     * Like the four-argument variant but with explicit message data and an optional sync reply.
     * When the reply is given, the entry and non-repudiation setup are written against it. Unlike
     * the other variant, the current audit state is set again after any DUP_ prefix, and the
     * pulled-duplicate description is re-derived rather than replaced.
     */
    protected void auditLog(String state, String status, String description, EBMS3SyncReplyContext syncReply, MessageData msgData, BCTrace tracer) {
        String  parentID = mMessageContext!=null?((OBMessageContext)mMessageContext).getParentID():null;

        // The duplicate check uses the state as passed, before mapping. A mapped name that differs
        // from the raw one is therefore not checked.
        if ( this.outboundStateReached( state ) ) return;
         
        setCurrentAuditState( state );

        Object data = null;
        if( msgData != null ) {
            if( msgData.isMsgAReference() ) {
                String fileName = msgData.getMsgReference();
                try{
                    data = (Object)(new BufferedFileInputStream(fileName, false));
                }catch (Exception ex) {
                    data = (Object)fileName;
                    String errorMsg = "Error Audit Log in get Message Reference , details: "+ex.getMessage();
                    tracer.error(errorMsg);
                    tracer.error(ex);                   
                }
            }else { 
                data = msgData.getMessage();
            }
        } 
		boolean hostInitiates = this.getHostInitiates();
        
        state = EBMS3Util.getEBXMLState(state, mMessageContext);
		// if it is pulled user msg here change the description to a suitable value.
		description = EBMS3Util.getLogAckDescription(state, description, mMessageContext);
		
		if (mMessageContext instanceof EBMS3OBMsgContext) {
			EBMS3OBMsgContext ebms3ObCont = (EBMS3OBMsgContext) mMessageContext;
			if (ebms3ObCont.getOperationType().equals("pullTransaction")
					&& ebms3ObCont.isDuplicated()) {
				state = "DUP_" + state;
				description = EBMS3Util.getLogAckDescription(state, description, mMessageContext);
			}        		 
		}
        setCurrentAuditState(state);     
        String sequenceNo = this.setAuditAuxFields(syncReply);
        if (syncReply!=null) {
        	EBMS3Util.auditLog(syncReply, state,status, description, data, null, parentID,sequenceNo, hostInitiates, tracer);
        }
        else {        
        	EBMS3Util.auditLog(mMessageContext, state,status, description, data, null, parentID,sequenceNo, hostInitiates, tracer);        
        }
        if ( data != null && data instanceof BufferedFileInputStream) {
            try{
                ((BufferedFileInputStream)data).close();            
            }catch (Exception e){
            	String errorMsg = "Error close BufferedFileInputStream in AuditLog, details: "+e.getMessage();
                tracer.error(errorMsg);
                tracer.error(e);                
            }
        }
        try {
        	if(syncReply != null) {
        	    EBMS3Util.setupNR(state,status,description,syncReply, tracer, hostInitiates,syncReply);    
        	} else {
        		EBMS3Util.setupNR(state,status,description,mMessageContext, tracer, hostInitiates,syncReply); 
        	}
        }catch (Exception ex) {
           String errorMsg = "Error NR Log, details: "+ex.getMessage();
           tracer.error(errorMsg);
           tracer.error(ex);
        }
    }        
    /**
     * Fills the audit entry's auxiliary fields and returns the sequence number as text, or ""
     * without a context. With a reply, it records the reply's message ID, action, service and
     * agreement value. Without one, it records the tracking ID, the request action, service,
     * agreement value and sequence number, with overrides by message type. Example: an outbound
     * sequence number of 5 returns "5", and other context classes return null.
     */
    private String  setAuditAuxFields(EBMS3SyncReplyContext reply) {
        String sequenceNo = null;
        String trackingId = null;
        String msgType = null;
        if(mMessageContext == null) {
        	return "";
        }
        EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();

        if (mMessageContext instanceof EBMS3OBMsgContext) {
            sequenceNo = mMessageContext!=null?((EBMS3OBMsgContext)mMessageContext).getSequenceNo()+"":null;        
            trackingId = mMessageContext!=null?((EBMS3OBMsgContext)mMessageContext).getTrackingID():null; 
        }
        if (reply!=null) {           
        	// With a reply only the message ID, action, service and AUX5 change. AUX1 and AUX2 are
        	// not touched.
        	mMessageContext.getAuditEntry().setMessageID(reply.getMessageID());
            msgType = reply.getAction();
            mMessageContext.getAuditEntry().setAux3(msgType);
            mMessageContext.getAuditEntry().setAux4(reply.getService());
            AgreementRef aRef = null;
            String specID = null;
            if(trContext !=null) {
            aRef = new AgreementRef();
            aRef.setValue(trContext.getAgreementRefValue());
            aRef.setType(trContext.getAgreementRefType());
            if(aRef != null) {
		        	specID = aRef.getValue();
		        }
            }
              
            mMessageContext.getAuditContext().setAUX5(specID);
            
        }
        else if (mMessageContext!=null && mMessageContext.getCurrentTransactionContext()!=null
        		&& mMessageContext.getAuditContext()!=null) {
                // Without an audit entry, only AUX1 is set below, and the type overrides are
                // skipped.
                if(mMessageContext.getAuditEntry()!=null){
        	        	mMessageContext.getAuditContext().setAUX2(trackingId);
	        	    msgType = EBMS3Util.getEBMS3MsgType(mMessageContext);
	        	    EBMS3OperationInfo opInfo = (EBMS3OperationInfo)((EBMS3TransactionContext)mMessageContext
	        	    		.getCurrentTransactionContext()).getOperationInfo();
	        	    if(opInfo != null){
	        	    	mMessageContext.getAuditEntry().setAux3(opInfo.getRequestAction().getActionName());
	            	    mMessageContext.getAuditEntry().setAux4(opInfo.getService());  	    
	            	    AgreementRef aRef = null;
	        	        String specID = null;
	                    if(trContext !=null) {
				    aRef = new AgreementRef();
				    aRef.setValue(trContext.getAgreementRefValue());
				    aRef.setType(trContext.getAgreementRefType());
				    if(aRef != null){
					    specID = aRef.getValue();
				    }
	                    }	        	    
	            	    mMessageContext.getAuditContext().setAUX5(specID);
		        }
	        	if(msgType != null) {
	        		// Receipt and MshAck messages get fixed action names. A receipt on an inbound
	        		// reply context also takes its service from the inbound context.
	        		if(msgType.equals("Receipt")){
	        			mMessageContext.getAuditEntry().setAux3("ReceiptAcknowledgment");
	        			if (mMessageContext instanceof EBMS3IBMsgReplyContext
	            				&& (EBMS3InboundMsgInterface)((EBMS3IBMsgReplyContext)mMessageContext)
	            				.getInboundContext() != null ) {
	            	        	String service = ((EBMS3InboundMsgInterface)((EBMS3IBMsgReplyContext)mMessageContext)
	            	        			.getInboundContext()).getCurrentService(); 
					mMessageContext.getAuditEntry().setAux4(service);
				}	        			
	        		}
	            	if(msgType.equals("MshAck")){
	            		mMessageContext.getAuditEntry().setAux3("Acknowledgment");
	            		mMessageContext.getAuditEntry().setAux4("urn:oasis:names:tc:ebxml-msg:service");
	            	}
	            	// A response outside push-and-pull is labelled with the response action's name
	            	// instead of the request action's.
	            	if(msgType.equals("Response")&&!trContext.getOperationInfo().isTwoWayPushAndPull()){
	            		mMessageContext.getAuditEntry().setAux3(opInfo.getResponseAction().getActionName());
	            	}
	            	if(msgType.equals("Exception")){
	            		mMessageContext.getAuditEntry().setAux3("Exception");
	            	}
	        	}
             }   	    
           mMessageContext.getAuditContext().setAUX1(sequenceNo);
        }
		return sequenceNo;
    }
    /**
     * Deletes the referenced message file only when cleanup is enabled, the message data exists
     * and names a file, and deleteMsgFile allows it. The data's message is then set to null, so
     * the reference is gone afterwards.
     */
    protected void doCleanupFiles(OBMessageContext msgCxt,BCTrace tracer) {
        if( mToCleanupFiles && msgCxt.getBusinessMsg()!=null) {
            MessageData mdata = msgCxt.getBusinessMsg().getMessage();
            if(mdata != null) {
                String filename = mdata.getMsgReference();
                if( filename != null ) {
                    if( mdata.deleteMsgFile() ) {
                        FileUtil.sDeleteFile(filename, tracer);
                        mdata.setMessage(null, false);
                    }
                }
            }
        }
    }
    
    /**
     * A plain setter. The deletion itself happens only in doCleanupFiles.
     */
    public void cleanupFiles(boolean toCleanupFiles) {
    	mToCleanupFiles = toCleanupFiles;
    }

    /**
     * Sends an ebMS3 outbound message. A host-initiated message that is not stored for pulling, or
     * one outside push-and-pull, is sent by the base class. Everything else is stored for the
     * partner to pull. Send failures mark the message failed, are audited, remove the hibernation
     * and return 64. Other contexts go straight to the base class.
     */
    @Override
    protected int  processMsg(String execStateID,
            int prevHints){
		int hint = 8;
    	
        if(mMessageContext instanceof EBMS3OBMsgContext) {
    	    EBMS3OBMsgContext ebms3Obmsgcont = (EBMS3OBMsgContext)mMessageContext;
    	    EBMS3TransactionContext trContext = (EBMS3TransactionContext)ebms3Obmsgcont
                    .getCurrentTransactionContext();
    	    EBMS3OperationInfo opInfo = (EBMS3OperationInfo)trContext.getOperationInfo();
    	    if (!ebms3Obmsgcont.isToBePulled()&&
	        		(!"pushAndPullTransaction".equals(opInfo.getOperationType()) ||
							trContext.isHostInitiated())) {
	    		try {
                    // Only on the host-initiated push-and-pull response leg is a polling task
                    // scheduled before the send, and only when PullingTask reports no existing
                    // timer.
                    if ( opInfo.isTwoWayPushAndPull() && trContext.isHostInitiated()	&& trContext
                            .getPushPullState() == 3) {
                    	Timer oldTimer = PullingTask.getTimer();
                        if (oldTimer == null) {
                        	// A non-daemon Timer keeps its thread running while the task is
                        	// scheduled.
                        	Timer pullTimer = new Timer(false);
	                        PullingTask pullTask = new PullingTask(trContext, pullTimer, getTracer(execStateID));
	                        // Timer.schedule takes milliseconds, so a pulling interval of 30
	                        // becomes a 30000 ms delay.
	                        long interval = trContext.getPullingInterval() * 1000;
	                        pullTimer.schedule(pullTask, interval);
			}
                    }	 
                    hint = super.processMsg(execStateID, prevHints);
	    		} catch (Exception e){
	    			BCTrace tracer = getTracer(execStateID);
	    			tracer.error(e);
	    			mMessageContext.setMsgFailed(true);
	    			auditLogForError(mCurrentAuditState, null, e.getMessage(), null, tracer);
	    			trContext.removeHibernation(tracer);
	    			hint = 64;
	    		}
	    	} else {
	    		if(opInfo.isTwoWayPushAndPull()) {
			    	  // In two-way push-and-pull, a toBePulled message is rejected with
			    	  // ErrorListException. Otherwise the push-pull state is set to 1 before the
			    	  // message is stored.
			    	  if(ebms3Obmsgcont.isToBePulled()){
	    				String errorMsg = "in Two-way/Push-and-Pull the \"toBePulled\" property can't be true.";
	        		    String errorCode = EBMS3Util.getErrorCode("EBMS3-174000");
					throw new ErrorListException(errorCode, errorMsg);
			    	  }
						trContext.setPushPullState(1);
	           }
	    	  hint = storePullUserMsg(execStateID, prevHints);
	    	}
        }else{
            hint = super.processMsg(execStateID, prevHints);
        }
        
        return hint;
    }
	    
    /**
     * Sends one message, the ErrorList from handleException, over the destination transport. It
     * returns 64 if the transaction was cancelled and 8 otherwise. The HTTP and HTTPS transports
     * are wrapped so their send catches EBMS3RuntimeException. Other transport types come from
     * TransportFactory.
     */
    private int postSingleMessageOut(String execStateID, int prevHints, BCTrace tracer) throws ServiceException {
  	  int newhints = 8;
  	  if(this.cancelTransaction(execStateID, 0, tracer)) {
            newhints = 64;
        } else {        	
			 TransportConfigWrapper trDataInfo = ((OBMessageContext)mMessageContext).getDestTransport();
			 MessageData data = mMessageContext.getBusinessMsg().getMessage();
			 try {

				 BCTransportType trType = trDataInfo.getType();
				 TransportBase transport = null;
				 // The wrapper is cast through Object to the HTTPS or HTTP wrapper class. A
				 // wrapper of another class fails the cast and lands in the catch below.
				 if(trType==BCTransportType.AS2_HTTPS||trType==BCTransportType.HTTPS||trType==BCTransportType.HTTPSCA){
					 transport = new HTTPSTransport((HttpsConfigWrapper)(Object)trDataInfo, data,this,execStateID, tracer) {
						 @Override
						 public void send(BCTrace tracer) {

								 try{
									 super.send(tracer);
								 } catch(EBMS3RuntimeException ebe) {
									 // send failures are not propagated
								 }
						 }
					 };
				 }else if(trType==BCTransportType.HTTP || trType==BCTransportType.AS2_HTTP){
					 transport  = new HTTPTransport((HttpConfigWrapper)(Object)trDataInfo, data,this, execStateID, tracer) {
						 @Override
						 public void send(BCTrace tracer) {

								 try{
									 super.send(tracer);
								 } catch(EBMS3RuntimeException ebe) {
									 // send failures are not propagated
								 }
						 }
					 };
				 }else {
					 transport  = (TransportBase)TransportFactory.prepareToSend(trDataInfo, data, this, execStateID, tracer);
				 }
				 // The transport is only scheduled here, so sending happens later on the
				 // transport's own schedule.
				 transport.schedule();

             } catch (Exception ex) {
                tracer.error(ex);
             	// A setup failure replaces mSyncReply with a default error reply, but the method
             	// still returns 8.
             	mSyncReply = createDefaultErrorSyncReply(ex.getMessage(), tracer);
             }
        }
 		return newhints;
}
    
    /**
     * Error advisories carry the private-route information from getSmartRouteInformation.
     */
    protected void sendAdvisory(String statusCode, String statusMsg, String details, BCTrace tracer) {
        EBMS3Util.sOBSendErrorAdvisory((OBMessageContext)mMessageContext, statusCode, statusMsg, details,
                getSmartRouteInformation(null, tracer), tracer);
    }
       
    /*
     * Audits an error for a sync reply context and sends an error advisory for it.
     */
    protected void auditLogForErrorInResponse(EBMS3SyncReplyContext syncReply, String state,
           String errorCode, String errorMsg, Object data, BCTrace tracer) {
       // Removes the duplicate entry and flags the transaction in error before anything else, so a
       // later duplicate check does not find this message.
       EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext
       .getCurrentTransactionContext();
 
       if (trContext!=null) {
           trContext.removeDuptransactionEntry(tracer);
           trContext.setErrorOccur(true);
       }
 
       String parentID = mMessageContext!=null?((OBMessageContext)mMessageContext).getParentID():null;
       String statusCode = errorCode!=null?errorCode:"500";
       String details = ((data instanceof String) )?(String)data:null;
       // The sync advisory goes out only with a reply. The audit entry below is written against
       // syncReply even when it is null.
       if (syncReply!=null)
           EBMS3Util.sOBSendErrorAdvisorySync(syncReply, statusCode, errorMsg, details,
                                       getSmartRouteInformation(null, tracer), tracer);
 
       // The advisory above is sent even when this state was already audited. Only the audit entry
       // is suppressed.
       if ( this.outboundStateReached( state ) ) return;
 
       setCurrentAuditState(state);       	
       EBMS3Util.auditLog(syncReply, state, "ERROR", errorMsg, data, null, parentID,this.setAuditAuxFields(syncReply), this.getHostInitiates(), tracer);
    }
    
    /**
     * Records an error. It drops the duplicate entry, flags the error, sends an advisory, decides
     * whether to send a responder ack or initiator ack, and audits under the state unless that
     * state was already reached. The hibernated transaction is fetched to learn whether a
     * push-and-pull cycle is complete. A fetch failure leaves that flag false.
     */
    @Override
    protected void auditLogForError(String state, String errorCode,
               String errorMsg, Object data, BCTrace tracer) {
            EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext
            .getCurrentTransactionContext();

            if (trContext!=null) {
                trContext.removeDuptransactionEntry(tracer);
                trContext.setErrorOccur(true);
            }

            String parentID = mMessageContext!=null?((OBMessageContext)mMessageContext).getParentID():null;
            String statusCode = errorCode!=null?errorCode:"500";
            String details = ((data instanceof String) )?(String)data:null;
            sendAdvisory(statusCode, errorMsg, details, tracer);
            boolean pushpullok = false;
            try {	
            	 // This reads the hibernated copy of the transaction, which handleSyncResponse
            	 // updates with updateHibernation, rather than the in-memory flag.
            	 TransactionContext tc = EBMS3Hibernation.fetchHiberTransaction(trContext.getHibernationID(), tracer);
				if (tc instanceof EBMS3TransactionContext) {
            		 pushpullok = ((EBMS3TransactionContext)tc).getPullComplete();
            	}
             }catch (Exception e) {
            	 e.printStackTrace();
            	tracer.debug("Error when fetch hibernation for two-way/push-and-pull : " + e.getMessage());
             } 
            
            
            
           	// For push-and-pull the ack goes out unless the empty-error flag is set and the pull
           	// is not complete. Example: empty error with pull complete sends, and empty error with
           	// pull pending does not. Every other operation always sends.
           	if (trContext.getOperationInfo().isTwoWayPushAndPull()&&(!trContext.getEmptyError4PushPull()||(trContext.getEmptyError4PushPull()&&pushpullok))) {
          	   EBMS3Util.sendResponderOrAckForError(errorCode, errorMsg, mMessageContext,
                            trContext, this, tracer);
           	}else if (!trContext.getOperationInfo().isTwoWayPushAndPull()){
           		EBMS3Util.sendResponderOrAckForError(errorCode, errorMsg, mMessageContext,
                        trContext, this, tracer);
           	}
            if ( this.outboundStateReached( state ) ) return;

            setCurrentAuditState(state);       	
            EBMS3Util.auditLog(mMessageContext, state, "ERROR", errorMsg, data, null, parentID,this.setAuditAuxFields(null), this.getHostInitiates(), tracer);
    }
    
    /**
     * Similar to {@link EBMS3OBMSHService#auditLogForError(String, String, String, Object, BCTrace)},
     * but logs with status PENDING unless the state is an exception state.
     */
    public void  ebXMLAuditLog(String state, String errorCode, String errorMsg, Object data, BCTrace tracer) {
        // Unlike auditLogForError, this keeps the duplicate entry and the error flag, and sends no
        // responder ack. Data is reduced to its message content, and a String becomes null. The
        // status is ERROR only when the mapped state contains "EXCEPTION".
        String parentID = mMessageContext!=null?((OBMessageContext)mMessageContext).getParentID():null;
        String statusCode = errorCode!=null?errorCode:"500";
        String details = ((data instanceof String) )?(String)data:null;
        // The advisory is sent before the state is mapped and checked, so it goes out even for a
        // state already audited.
        sendAdvisory(statusCode, errorMsg, details, tracer);
        //makes the messageData object ready to be used by audit.
        data = createValidObjectUsedByAudit(data);
        
        state = EBMS3Util.getEBXMLState( state, mMessageContext);
        if ( this.outboundStateReached( state ) ) return;

        setCurrentAuditState(state);
        String status = "PENDING";
        if(state.indexOf("EXCEPTION") >= 0) {
        	status = "ERROR";
        }
        EBMS3Util.auditLog(mMessageContext, state, status, errorMsg, data, null, parentID,this.setAuditAuxFields(null), this.getHostInitiates(), tracer);

     }
    
        
    /**
     * Like auditLogForError, but the responder ack or initiator ack is always sent, with no
     * push-and-pull check. The data is reduced to message content before auditing, and the state
     * is mapped before the duplicate-state check.
     */
    public void  ebXMLAuditLogForError(String state, String errorCode, String errorMsg, 
    		Object data, BCTrace tracer) {
        EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext
        .getCurrentTransactionContext();
 
        if (trContext!=null) {
            trContext.removeDuptransactionEntry(tracer);
            trContext.setErrorOccur(true);
        }
 
        String parentID = mMessageContext!=null?((OBMessageContext)mMessageContext).getParentID():null;
 
        String statusCode = errorCode!=null?errorCode:"500";
        String details = ((data instanceof String) )?(String)data:null;
        sendAdvisory(statusCode, errorMsg, details, tracer);
        
        EBMS3Util.sendResponderOrAckForError(errorCode, errorMsg, mMessageContext,
                        trContext, this, tracer);

        //makes the messageData object ready to be used by audit.
        data = createValidObjectUsedByAudit(data);
        
        // Mapping first means a state already reached under its mapped name is not audited twice.
        state = (mMessageContext!=null)?EBMS3Util.getEBXMLState(state, mMessageContext):state;
        if ( this.outboundStateReached( state ) ) return;

        setCurrentAuditState(state);       	
        EBMS3Util.auditLog(mMessageContext, state, "ERROR", errorMsg, data, null, parentID,this.setAuditAuxFields(null), this.getHostInitiates(), tracer);
    }  
    
    /**
     * Builds the ErrorList for the reply, wraps it in new MIME message data with the current
     * subject and the SOAP 1.2 content type, installs it as the business message, and packages it
     * as SOAP. A build failure is traced and rethrown.
     */
    public MessageData createErrorList(EBMS3SyncReplyContext syncReply, String execStateID, int prevHints, BCTrace tracer) throws Exception {  	
    	AbstractMessage message = null;
    	try {
    		message = EBMS3MessageFactory.createErrorMessage(syncReply);
    	} catch (EBMS3BuildException e) {
    		tracer.error(e);
    		throw e;
    	}

        MessageData md = new MessageData();        
        md.setMessage((Object)message);
        md.setSubject(mMessageContext.getBusinessMsg().getMessage().getSubject());
        md.setContentType("application/soap+xml");
        md.createMimeMessage(false);
        mMessageContext.getBusinessMsg().setMessage(md);
        EBMS3Packager.packageSOAPMessage(mMessageContext,  tracer);  
        return md;
    }
    
    /**
     * Runs on postProcessMsg's third pass. It builds the ErrorList from the parsed reply, packages
     * it through a fresh HTTP handler and sends it once. Failures are only traced. It always
     * records a "MessageError" exception, which makes later setServiceData calls throw, and it
     * returns 64.
     */
    public int handleException(EBMS3SyncReplyContext syncReply, String execStateID,
    		int prevHints, BCTrace tracer) {
    	EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext
    	.getCurrentTransactionContext();
    	trContext.setStatusHint(8192);
    	try {
    	  getMessageContext().getBusinessMsg().setMessage(createErrorList(syncReply, execStateID, prevHints, tracer));
    	  // Extra outbound data is cleared so only the ErrorList is packaged.
    	  getMessageContext().getBusinessMsg().setOBAdditionalMsgData(null);
          new EBMS3OBHTTPHandler(this).packageMessage(
        		  524288, execStateID, prevHints,tracer);
          postSingleMessageOut(execStateID, prevHints, tracer);
  	  } catch (Exception e) {
  		  tracer.error(e);
  	  }
  	  mMessageContext.setException(new MessageException("MessageError", "MessageError"));
      return 64;
    }
    
	/**
	 * Returns false when there is no context or no transaction. Otherwise it returns the
	 * transaction's host-initiated flag.
	 */
	private boolean getHostInitiates() {
		
		EBMS3TransactionContext TransCtx= null;
		boolean hostInitiates = false;
		
		if(mMessageContext != null) {
			TransCtx = (EBMS3TransactionContext)((OBMessageContext)mMessageContext).
					getCurrentTransactionContext();		
			if( TransCtx != null && TransCtx.isHostInitiated() ) {
				hostInitiates = true;
			}	
		}
		return hostInitiates;
	}
	/**
	 * Only "INITIATOR.ACK" and "INITIATOR.RESPONSE" produce a message. Any other type, or a null
	 * initiator ack, sends nothing. A transport failure is traced and audited under ACK_TO_PP.
	 */
	public void sendBoMsgToPP(String msgType, String execStateID, int prevHints, BCTrace tracer) {
        RequestMsgData formattedBoMsg = null;
        if( msgType.equals("INITIATOR.ACK")) {
           formattedBoMsg = createInitiatorAck( tracer );
        }else if( !msgType.equals("RESPONDER.ACK") && msgType.equals("INITIATOR.RESPONSE")) {
        	EBMS3TransactionContext trContext = (EBMS3TransactionContext) this
    		.getMessageContext().getCurrentTransactionContext();
        	// The pulled-message response always carries status "200" and this fixed text.
        	String statusMsg = "Sent pulled Message to TP";
        	formattedBoMsg = EBMS3Util.formatResponseBoMsgData(
		    			mMessageContext, trContext, null,
		    			this, "200", statusMsg, tracer);	
        }
        
         
        if (formattedBoMsg!=null) {
	            try{
	            	BoCommunicator.sSendMsg(formattedBoMsg, mMessageContext, 
	                		this.getBoInterceptor(), tracer);
	            } catch(RuntimeTransportException ex) {
	            	String errorMsg = "Error sending inbound message to private process,"+
	            						" details: "+ex.getMessage();
	            	tracer.error(errorMsg);
	            	tracer.error(ex);
	            	auditLogForError("ACK_TO_PP", null, errorMsg, null, tracer);
	            }
    	}
	}
	
	/**
	 * Builds the INITIATOR.RESPONSE for host-initiated transactions and decides whether to send
	 * it. Without a reply, one is built only when no business receipt is requested or an error
	 * occurred. With a reply, the message type picks the code and text, and error types also
	 * audit. One-way responses are only audited, asynchronous two-way ones are not sent, and
	 * push-and-pull without a requested ack is suppressed.
	 */
	public void toDoInitiatorResponse(EBMS3SyncReplyContext syncReply, String execStateID,
            int prevHints, BCTrace tracer) {
        RequestMsgData responseData = null;
        EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext
                .getCurrentTransactionContext();
        EBMS3OperationInfo opInfo = (EBMS3OperationInfo)trContext.getOperationInfo();
        // The audit state is set to ACK_TO_PP before any branch runs, so later error audits
        // without an explicit state read this value.
        mCurrentAuditState = "ACK_TO_PP";

        if( syncReply == null ) {
            if( trContext.isHostInitiated() ) {        	
            	if(!opInfo.getRequestAction().isBizReceiptRequested()) {
            		String statusMsg = "Sent TP Request";
            		if(mMessageContext instanceof EBMS3OBMsgContext
            				&& ((EBMS3OBMsgContext)mMessageContext).isToBePulled()) {
            			statusMsg = "Store message into Store-and-Forward successfully";
            		}
            		// An inbound reply context is reported as an MSH acknowledgement being sent,
            		// overriding the pull text above.
            		if(mMessageContext instanceof IBMsgReplyContext) {
            			statusMsg = "Sent TP MSH Acknowledgement";
            		}
            		responseData = EBMS3Util.formatResponseBoMsgData(
            			mMessageContext, trContext, syncReply,
            			this, "200", statusMsg, tracer);
            	}else if( trContext.isErrorOccur()) {
            		String statusMsg = "Sent TP Request";
            		if(mMessageContext instanceof IBMsgReplyContext) {
            			statusMsg = "Sent TP MSH Acknowledgement";
            		}
            		responseData = EBMS3Util.formatResponseBoMsgData(
                			mMessageContext, trContext, syncReply,
                			this, "200", statusMsg, tracer);
            	}
            }          
        } else {
            if(trContext.isHostInitiated()) {
            	String statusCode = null;
		    	String statusMsg = "";
		    	String[] params = new String[0];
		    	switch (syncReply.getMessageType()) {
		    		// A synchronous MSH acknowledgement produces a response only for a one-way
		    		// operation without a business receipt.
		    		case 1:
		    			if (opInfo.isOneWayTransaction() && !opInfo.getRequestAction().isBizReceiptRequested() ) {
		    				statusMsg = "Received Synchronous MSH Acknowledgement from TP";
		    				responseData = EBMS3Util.formatResponseBoMsgData(
		                			mMessageContext, trContext, syncReply,
		                			this, "200", statusMsg, tracer);       				     
		    			}
		    			break;	
		    	        case 2:
		    				if(opInfo.isOneWayTransaction()) {	    				
			    				statusMsg = "Received Synchronous Receipt Acknowledgement from TP";
			    				responseData = EBMS3Util.formatResponseBoMsgData(
			                			mMessageContext, trContext, syncReply,
			                			this, "200", statusMsg, tracer);	
		    				}
		    				break;   
		    	        case 3:
		    	        	// A response produces data only when the request action's receipt
		    	        	// reply pattern is "response", and getReceiptReplyPattern must not be
		    	        	// null.
		    	        	if(opInfo.getRequestAction().getReceiptReplyPattern().equals("response")) {
		    					statusMsg = "Received Synchronous Response from TP";
		    					responseData = EBMS3Util.formatResponseBoMsgData(
		    		                			mMessageContext, trContext, syncReply,
		    		                			this, "200", statusMsg, tracer);
		    	        	}
		    					
		    	        	break;
		               case 4:		      
		    		    	params = new String[]{syncReply.getErrorList().getSeverity()+
		    		    	", errorCode="+syncReply.getErrorList().getFirstErrorCode()};        	         
		    	            statusCode = EBMS3Util.getErrorCode("EBMS3-173613");
		    	            statusMsg = EBMS3Util.getErrorDescription("EBMS3-173613", params); 
		    	            responseData = EBMS3Util.formatResponseBoMsgData(
		    	                			mMessageContext, trContext, syncReply,
		    	                			this, statusCode, statusMsg, tracer);
                		    // Error lists and SOAP faults both build the response and also audit
                		    // the error with a sync advisory.
                		    auditLogForErrorInResponse(syncReply, "ERROR_FROM_TP", statusCode, statusMsg,   
                	                syncReply.getDetails(), tracer);
		    				break;
		                case 5:
		                	
		                	statusCode = "500"; 
		                	statusMsg = "Received SOAP Fault from TP"; 
		                	auditLogForErrorInResponse(syncReply, "RESPONSE_FROM_TP", statusCode, statusMsg, null, tracer);
		                	responseData = EBMS3Util.formatResponseBoMsgData(
    	                			mMessageContext, trContext, syncReply,
    	                			this, statusCode, statusMsg, tracer);
		    				break;
		                case 6:
		    	String[] params5 = {syncReply.getRefToMessageID(),""};
		    	if( syncReply.getBusinessException() !=null ) {
		    	        params5[1] =   syncReply.getBusinessException().getReason();
		    	}
		    	        statusMsg = "Received Synchronous ErrorList from TP"; 
			        	// A null exception type and "generalException" both use EBMS3-173650, the
			        	// same as any unrecognised type.
			        	if(syncReply.getExceptionType() == null ) {
			        		statusCode = EBMS3Util.getErrorCode("EBMS3-173650");
		            	    statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650",
		            	                                  params5);	
			        	}else if(syncReply.getExceptionType().equals("generalException")) {
			        		statusCode = EBMS3Util.getErrorCode("EBMS3-173650");
		            	    statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650",
		            	                                  params5);
			        		
			        	}else  if(syncReply.getExceptionType().equals("receiptExcepiton")) {
		    			    statusCode = EBMS3Util.getErrorCode("EBMS3-173651");
		                    statusMsg = EBMS3Util.getErrorDescription("EBMS3-173651",
		                                       params5);	
		    		    }else if(syncReply.getExceptionType().equals("acceptanceException")) {
		    			    statusCode = EBMS3Util.getErrorCode("EBMS3-173652");
		                    statusMsg = EBMS3Util.getErrorDescription("EBMS3-173652",
		                                       params5);
		    		    }else{
		    			    statusCode = EBMS3Util.getErrorCode("EBMS3-173650");
		                    statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650",
		                                      params5);
		    				
		    		    }		
			        	responseData = EBMS3Util.formatResponseBoMsgData(
            			mMessageContext, trContext, syncReply,
            			this, statusCode, statusMsg, tracer);	
			        	auditLogForErrorInResponse(syncReply, "EXCEPTION_FROM_TP", statusCode, statusMsg, null, tracer);

                    break;
		                default:
		                	break;
                }
            }
        }
        
        if (responseData!=null) {
        	// One-way operations never reach sendRVtoPP here. Only an ACK_TO_PP completion is
        	// audited, and only when no error is flagged.
        	if(opInfo.isOneWayTransaction()){
        	    if(!trContext.isErrorOccur()) {
      	            String description = EBMS3Util.getLogDescription("EBMS3-170193", null);
	            	    EBMS3Util.auditLog(mMessageContext, "ACK_TO_PP", "COMPLETED", description, null, null,
	        			    null, this.setAuditAuxFields(syncReply), this.getHostInitiates(), tracer);
        	    }
        	}else if (!opInfo.isTwoWayTransaction()|| !"asynchronous"
        		    .equals(trContext.getRequestAction().getResponseReplyPattern())){
        	    // Reached for operations that are not one-way and either not two-way or not
        	    // asynchronous. Push-and-pull without a requested ack suppresses the send.
        	    boolean twoWayPushPull = opInfo.isTwoWayPushAndPull()&& !trContext.isAckRequested();
          
                    if(!twoWayPushPull) {
        		Object rawData = sendRVtoPP(responseData, execStateID, prevHints, tracer);
        		// The sent message is logged only when the send succeeded, since sendRVtoPP
        		// returns null on failure.
        		if( rawData != null ) {
        			this.logMsgSentToBo(rawData, syncReply, tracer);
        		}
                    }
        	}
        }
    }
   
    
    /**
     * On the responder side (neither host-initiated nor process request), this audits ACK_TO_PP
     * and builds the RESPONDER.ACK for the private process. Without a reply, it acts under
     * callback receipts, synchronous responses, or "response" receipts without an ack. With a
     * reply, it handles MSH acks, error lists, SOAP faults and exceptions. Pings and status
     * requests are audited but get no ack.
     */
    public void toDoResponseAck(EBMS3SyncReplyContext syncReply, String execStateID,
            int prevHints, BCTrace tracer) {
        RequestMsgData requestData = null;
        EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext
                .getCurrentTransactionContext();

        boolean needAck = true;
        if(trContext.isPing() || trContext.isStatusRequest()) {
            needAck = false;
        }

        // Host-initiated and process-request transactions skip everything, so requestData stays
        // null and nothing is sent.
        if (!trContext.isHostInitiated()&&!trContext.isProcessRequest()) {
        	//responderack
            EBMS3Action responseAction = trContext.getOperationInfo().getResponseAction();
            EBMS3Action requestAction = trContext.getOperationInfo().getRequestAction();
            mCurrentAuditState = "ACK_TO_PP";
            String state = "ACK_TO_PP";
            
            if(syncReply == null ) {
		    if("callback"
            		    .equals(responseAction.getReceiptReplyPattern())||requestAction.getResponseReplyPattern()
            		    .equals("synchronous")||
            		    ("response"
		    		    .equals(responseAction.getReceiptReplyPattern())&&!trContext.isAckRequested())) {
		    
		    // Outbound contexts act only when no business receipt is requested or an error
		    // occurred. The audit is ERROR on error, PENDING on push-pull state 1, and COMPLETED
		    // otherwise.
		    if(mMessageContext instanceof EBMS3OBMsgContext) {
	            if(!responseAction.isBizReceiptRequested() || trContext.isErrorOccur()) {
                    String statusMsg = "Sent response to TP";
                    String description = EBMS3Util.getLogDescription("EBMS3-170204", null);
                    if ( trContext.isErrorOccur()) {
                	    description = EBMS3Util.getLogDescription("EBMS3-170212", null);
                	    this.auditLog(state, "ERROR", description, tracer);                	     
                    } else if(trContext.getOperationInfo().isTwoWayPushAndPull()&&trContext.getPushPullState()== 1){
						  description = "Request message handled successfully.";
						  this.auditLog(state, "PENDING", description, tracer);
					} else{
                	    this.auditLog(state, "COMPLETED", description, tracer);                	     
                    }
                    
                    if (needAck) {
				// A bad sync status is passed through to the ack with its own message. Otherwise
				// the ack reports "200" with the response text.
				if (mSyncReply!=null && !RuntimeUtils.sIsGoodStatus(mSyncReply.getStatusCode())){
					requestData = EBMS3Util.createResponderAck(mSyncReply.getStatusCode(),
	                    mSyncReply.getStatusMsg(), mMessageContext,
	                    trContext, this, tracer);
				}else {
				    requestData = EBMS3Util.createResponderAck("200", statusMsg, mMessageContext,
                        trContext, this, tracer);	
				}
		    	    }
		     }
		    } else{
                    //responder for IB message                    
		     String statusMsg = "Sent Response to TP";
		     if(mMessageContext instanceof  EBMS3IBMsgReplyContext){
			 EBMS3IBMsgReplyContext ibMsgReply = (EBMS3IBMsgReplyContext)mMessageContext;
		         switch(ibMsgReply.getMsgType()) {
                         case 0:
                    	          statusMsg = "Sent Request to TP";
                    	          break;
                         case 1:
            		        statusMsg = "Sent MSH Acknowledgement to TP";
                    	        break;
                         case 2:
                    	         statusMsg = "Sent Receipt Acknowledgement to TP";
                    	         break;
                         case 3:
                    	        statusMsg = "Sent Response to TP";
                    	        break;
                         case 4:
            				statusMsg = "Sent ErrorList to TP";
                    	        break;
                         case 6:
                    	         statusMsg = "Sent Exception to TP";
                    	         break;
                         default:
                        	 break;
                         }
		    }else{
		    	if( trContext.isBizReceiptRequested() && trContext.isAckRequested()) {
        	            statusMsg = "Sent MSH Acknowledgement to TP";
                        } else if (trContext.isBizReceiptRequested()){
		    		statusMsg = "Received Receipt Acknowledgement from TP";
	                    
	                }
		    }

                	    String description = EBMS3Util.getLogDescription("EBMS3-170204", null);
			    statusMsg = "Sent RESPONDER.ACK to PP";
			   
                    // Non-outbound contexts always audit COMPLETED here, whatever error state the
                    // transaction holds.
                    this.auditLog(state, "COMPLETED", description, tracer);            
                            		    	    
                    if (needAck) {
                        if (mSyncReply!=null && !RuntimeUtils.sIsGoodStatus(mSyncReply.getStatusCode())){
					requestData = EBMS3Util.createResponderAck(mSyncReply.getStatusCode(),
	                    mSyncReply.getStatusMsg(), mMessageContext,
	                    trContext, this, tracer);
                        }else {
			requestData = EBMS3Util.createResponderAck("200", statusMsg, mMessageContext,
                        trContext, this, tracer);	
		        }
	   	    }		     
                   }
                   
            } 
            } else {
                 // There is a sync response
                 String statusCode = null;
		    	 String statusMsg = "";
		    	 String[] params = new String[0];
		    	 switch (syncReply.getMessageType()) {
		    		case 1:
		    			// An MSH ack is reported only when no business receipt is expected or an
		    			// error occurred. The ack copies mSyncReply's status when it is bad, so
		    			// mSyncReply must not be null here.
		    			if (!responseAction.isBizReceiptRequested() || trContext.isErrorOccur() ){
		    				statusMsg = "Received Synchronous MSH Acknowledgement from TP";		
                    	    String description = EBMS3Util.getLogDescription("EBMS3-170204", null);
                        	if ( trContext.isErrorOccur()) {
                    		    description = EBMS3Util.getLogDescription("EBMS3-170212", null);	
                    		    auditLog(state, "ERROR", description, tracer);
                            } else {
                            	auditLog(state, "COMPLETED", description, tracer);
                            }		    				
		    				if(needAck) {
		    					String status = mSyncReply.getStatusCode();
		    					if(RuntimeUtils.sIsGoodStatus(status)){
		    				        requestData = EBMS3Util.createResponderAck("200",
		                            statusMsg, mMessageContext,
				                    trContext, this, tracer);
		    					}else {
			    			        requestData = EBMS3Util.createResponderAck(status,
		                            mSyncReply.getStatusMsg(), mMessageContext,
				                    trContext, this, tracer);
		    					}
		    				}
		    				
		    			}
		    			break;
		    	        case 4:		      
		    		    	params = new String[]{syncReply.getErrorList().getSeverity()+
		    		    	", errorCode="+syncReply.getErrorList().getFirstErrorCode()};        	         
		    	            statusCode = EBMS3Util.getErrorCode("EBMS3-173613");
		    	            statusMsg = EBMS3Util.getErrorDescription("EBMS3-173613", params);   
		    	            if(needAck) {
		    	                requestData = EBMS3Util.createResponderAck(statusCode, statusMsg,
		    			                mMessageContext, trContext, this, tracer);
		    	            }
                		    // auditLogForError also sends an advisory and may send its own
                		    // responder ack, so an error list can lead to two messages to the
                		    // private process.
                		    auditLogForError("ERROR_FROM_TP", statusCode, statusMsg, 
		                null, tracer);
		                    break;
		                case 5:
		                	statusCode = "500"; 
		                	statusMsg = "Received SOAP Fault from TP"; 
		                	if(needAck) {
    		    	            requestData = EBMS3Util.createResponderAck(statusCode, statusMsg,
    		    			            mMessageContext, trContext, this, tracer);
		                	}
		                	auditLogForError("RESPONSE_FROM_TP", statusCode, statusMsg, null, tracer);
		    				break;
		                case 6:
		    	            String[] params5 = {syncReply.getRefToMessageID(),""};
		    	            if( syncReply.getBusinessException() !=null ) {
		    	                    params5[1] =   syncReply.getBusinessException().getReason();
		    	            }
		    	            statusMsg = "Received Synchronous ErrorList from TP";
		    	            if(syncReply.getExceptionType() == null) {
		    	            	statusCode = EBMS3Util.getErrorCode("EBMS3-173650");
		            	        statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650",
		            	                                      params5);
		    	            }else if(syncReply.getExceptionType().equals("generalException")) {
		    	            	statusCode = EBMS3Util.getErrorCode("EBMS3-173650");
		            	        statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650",
		            	                                      params5);
		    	            }else if(syncReply.getExceptionType().equals("receiptExcepiton")) {
			        		    statusCode = EBMS3Util.getErrorCode("EBMS3-173651");
		            	        statusMsg = EBMS3Util.getErrorDescription("EBMS3-173651",
		            	                                       params5);	
			        	    }else if(syncReply.getExceptionType().equals("acceptanceException")) {
			        		    statusCode = EBMS3Util.getErrorCode("EBMS3-173652");
		            	        statusMsg = EBMS3Util.getErrorDescription("EBMS3-173652",
		            	                                       params5);
			        	    }else{
			        		    statusCode = EBMS3Util.getErrorCode("EBMS3-173650");
		            	        statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650",
		            	                                      params5);
			        			
			        	    }
		    	            if(needAck) {
		    	                    requestData = EBMS3Util.createResponderAck(statusCode, statusMsg,
		    			                    mMessageContext, trContext, this, tracer);
		    	            }
                    		auditLogForError("EXCEPTION_FROM_TP", statusCode, statusMsg, null, tracer);
		                    break;
		                default:
		                	break;
                    }
             }      	
        }
        
        // The built ack is sent once at the end, so every branch above only prepares it.
        if (requestData != null) {
        	sendRVtoPP(requestData, execStateID, prevHints, tracer);
        }
	    
    }
	/**
	 * Reduces audit data to the underlying message. A SyncReply gives its reply message content,
	 * and a MessageData gives its content. Anything else, such as a String detail, gives null.
	 */
	private Object createValidObjectUsedByAudit(Object data) {
		Object ret = null;
		if (data instanceof SyncReply) {
			if(((SyncReply)data).getReplyMsg() != null) {
				ret = ((SyncReply)data).getReplyMsg().getMessage();
		}
		}
		
		if(data instanceof MessageData) {
			ret = ((MessageData)data).getMessage();
		}
		
		return ret;
	}
	
	/**
	 * Builds routing information for the private process from the transaction's partner names,
	 * falling back to the context's names. From and to are swapped when the host is not on the
	 * side the direction implies. Example: host-initiated with from "PartnerB" and host "HostA"
	 * swaps them. Returns null when any part is missing.
	 */
	protected PrivateRequestInfo getPrivateSmartRouteInfo() {
		OBMessageContext mc = (OBMessageContext)this.getMessageContext();
		EBMS3TransactionContext tc = (EBMS3TransactionContext)mc.getCurrentTransactionContext();
			
			if(mc!=null && tc != null && tc.getOperationInfo() != null) {
				boolean inited = tc.isHostInitiated();
				String protocol = tc.getProtocolName();
				String fromName = tc.getFromPartnerName() == null
						? 
						mc.getFromParticipantName()
						: 
						tc.getFromPartnerName();
				String toName = tc.getToPartnerName() == null
						? 
						mc.getToParticipantName()
						: 
						tc.getToPartnerName();
				String opId = tc.getOperationInfo().getOpID();
				// The direction follows only the host-initiated flag, not the names.
				String direction = inited ?
						"outbound"
						:
						"inbound";
				String host = tc.getHostName();
				
				if(protocol != null && fromName != null 
						&& toName != null && opId != null 
						&& host != null) {
					
					boolean flag = false;
					
					if(inited) {
						if(!fromName.equals(host)) {
							//Host is really the "to" of the request.
							flag = true;
						}
					} else {
						if(!toName.equals(host)) {
							//Host is really the "from" of the request.
							flag = true;
						}
					}
					
					if(flag) {
						String s = null;
						s = fromName;
						fromName = toName;
						toName = s;
					}
					PrivateRequestInfo pri = new PrivateRequestInfo(
							protocol, fromName, toName, direction, opId);
					return pri;
				}
				return null;
			} 		
		return null;
	}

    /**
     * Maps the message type and sync reply mode to the audit state of a partner reply. Any mode
     * except "callback", including null, counts as synchronous. Example: type 0 with
     * "responseOnly" gives RESPONSE_FROM_TP, type 2 with "callback" gives ERROR_FROM_TP, and an
     * unknown type gives null.
     */
    private String getAuditState() {
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) this
				.getMessageContext().getCurrentTransactionContext();
		String syncMode = txContext.getSyncReplyMode();
		boolean sync = !("callback".equals(syncMode));
		
        switch (getMessageType()) {
        case 0:
        	if ("responseOnly".equals(syncMode)) {
        		return "RESPONSE_FROM_TP";
           	} else if (sync) {
           		return "RECEIPT_FROM_TP";
           	} else { 
           		return "ERROR_FROM_TP";
           	}
		case 1:	
			return "ERROR_FROM_TP";
		case 2:
			if (sync) {
          		return "RECEIPT_FROM_TP";
          	} else {
          		return "ERROR_FROM_TP";
          	}
		case 3:
			if (sync) {
          		return "RECEIPT_FROM_TP";
          	} else { 
          		return "ERROR_FROM_TP";
          	}
		case 4:
			return "ERROR_FROM_TP";
		case 5:
			return "ERROR_FROM_TP";
		case 6:
			return "RECEIPT_FROM_TP";
		default:
			return null;
		}
	}
    /**
     * Reads the type from the outbound context. Any other context is cast to
     * EBMS3IBMsgReplyContext, so the initial 1 is always overwritten or a cast fails.
     */
    protected int getMessageType() {
    	int messageType = 1;
    	if (mMessageContext instanceof EBMS3OBMsgContext) {
    		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;
    		messageType = messageContext.getMsgType();
    	} else {
    		EBMS3IBMsgReplyContext replyContext = (EBMS3IBMsgReplyContext)mMessageContext;
    		messageType =replyContext.getMsgType();
    	}
		return messageType;
    }
    /**
     * A null reply yields 4. handleSyncResponse relies on that to skip its ErrorList branch when
     * unpacking never produced a reply.
     */
    protected int getMessageType(EBMS3SyncReplyContext syncReply) {
    	if(syncReply != null) 
    		return EBMS3Util.getMessageType(syncReply);
    	else
    		return 4;
    }
    
    
    /**
     * Only in QA run mode, this tags the reply with the transport type, signing and encryption
     * flags, "sync" and the processing direction, then sends an advisory. A transport failure is
     * traced but, unlike sendRVtoPP, not audited.
     */
    protected void sendAdvisoryInfo (EBMS3SyncReplyContext reply,
    		String execStateID, int prevHints, BCTrace tracer) {
        if(!EBMS3Util.sIsRunModeQa(mMessageContext)) return;
        // The destination transport must be set, since its type is read without a null check.
        reply.setTransportType(((OBMessageContext)this.mMessageContext).getDestTransport().
        		getType().toString());
        EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
				
		if(messageContext.isSigned()) {
        	reply.addMessageType("Signed");
        }
        if(messageContext.isEncrypted()) {
        	reply.addMessageType("Encrypted");
        }
        reply.addMessageType("sync");
        if(txContext.isProcessRequest()) {
        	reply.addMessageType("requestProcessing");
        } else {
        	reply.addMessageType("responseProcessing");
        }
                  
		RequestMsgData advisoryBoMsg = EBMS3Util.formatAdvisoryInfoBoMsgData(mMessageContext,
                reply, this,	"ADVISORY.SIGNALS", execStateID, prevHints, tracer);
        

	    try {
	        BoCommunicator.sSendMsg(advisoryBoMsg, mMessageContext, 
	  		  null, tracer);
	    } catch(RuntimeTransportException ex) {
	        String errorMsg = "Error sending inbound message to private process,"+
	            						" details: "+ex.getMessage();
	        tracer.error(errorMsg);
	        tracer.error(ex);
	    }	    
    }

	/**
	 * Always true.
	 */
	public boolean  raiseStoredException() {
   	    return true;
    }
	
	/**
	 * Stores a message for the partner to pull. A cancelled transaction returns 64. Otherwise a
	 * store-and-forward transport is scheduled, or its construction error becomes mSyncReply, and
	 * the result is 8.
	 */
	private int storePullUserMsg(String execStateID, int prevHints) {
	  	int newhints = 8;
    	BCTrace tracer = this.getTracer(execStateID);	    	
        if(this.cancelTransaction(execStateID, 0, tracer)) {
            newhints = 64;

        } else {        	
            //construct the store-and-forward transport
        	Object obj = contructSFTransport(execStateID, tracer);
			// contructSFTransport returns a SyncReply only on failure, so this check separates an
			// error reply from a transport to schedule.
			if  (obj instanceof SyncReply) {
				mSyncReply = (SyncReply) obj;
		        } else {
		        this.scheduleOutboundMessage((TransportBase)obj, execStateID, tracer);
		        }
		   }
        return  newhints;
	 
	}
	
	/**
	 * Builds the store-and-forward transport with SEND_TO_TP as the current audit state. Any
	 * failure, including a destination wrapper that is not an HTTP wrapper, returns a default
	 * error SyncReply instead.
	 */
	protected Object contructSFTransport(String execStateID, BCTrace tracer) {
		TransportBase transport = null;
		setCurrentAuditState("SEND_TO_TP");

		TransportConfigWrapper trDataInfo = ((OBMessageContext) mMessageContext).getDestTransport();
		MessageData data = mMessageContext.getBusinessMsg().getMessage();
		try {
			HttpConfigWrapper wr = (HttpConfigWrapper) (Object) trDataInfo;
			transport = new PullMsgSfwsTransport(wr,
					data, this, execStateID, tracer);
			if (transport != null) {
				if (tracer.isDebug()) {
					tracer.debug("TransportFactory.prepareToSend: sending " + trDataInfo.getType() + " message.");
				}
			}
		} catch (Exception ex) {
			tracer.error(ex);
			return createDefaultErrorSyncReply(ex.getMessage(), tracer);
		}
		return transport;
	}
	
    /**
     * Audits the security processing of a pulled reply. When the security result text is
     * non-empty, it writes SECURITY_INFO (or DUP_SECURITY_INFO) followed by SECURITY_PROCESSING. A
     * duplicate with no result writes only the first entry. Non-repudiation setup is always
     * attempted and its failure only traced.
     */
    private  void audiLog(EBMS3SyncReplyContext syncReply,MessageData reply, BCTrace tracer) {
    	EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;
    	String state = "SECURITY_INFO";
        String des = EBMS3Util.getLogDescription("EBMS3-170224", null);
        if ( messageContext.isDuplicated()) {
    	    state = "DUP_" + state;
    	    des = EBMS3Util.getLogDescription("EBMS3-170226", null);
        }
        String security_des = WSSUtil.buildSecAuditMsg(syncReply);
        // The audit description is the base text followed directly by the security summary from
        // WSSUtil.
        des = des+security_des;
        String security_result_des = WSSUtil.buildSecResultAuditMsg(syncReply);
        if (!security_result_des.equals("")) {
            EBMS3Util.auditLog(mMessageContext, state, "PENDING", des, reply.getMsgAsBytes(), null, null, "-1",
                true, tracer);
            state = "SECURITY_PROCESSING";
            setCurrentAuditState(state);
            String status = "PENDING";
            EBMS3Util.auditLog(mMessageContext, state, status, security_result_des, reply.getMsgAsBytes(), null, null, "",
                true, tracer);
        }else if ( messageContext.isDuplicated()) {
            EBMS3Util.auditLog(mMessageContext, state, "PENDING", des, reply.getMsgAsBytes(), null, null, "-1",
                    true, tracer);
        }

         try {
            EBMS3Util.setupNR("PULL_RESPONSE_FROM_TP", "PENDING",des, syncReply, tracer, true, syncReply);    
         }catch (Exception ex) {
            String errorMsg = "Error NR log, detail: "+ex.getMessage();
            tracer.error(errorMsg);
            tracer.error(ex);
         }
    }
    
    /**
     * Checks whether the message ID was already seen for this protocol, version, installation and
     * audit context. A transaction context is created first if missing. A new message's entry is
     * stored on the transaction. For a duplicate, the original message's context ID is retrieved
     * into auditContext. msg must implement EBMS3InboundMsgInterface.
     */
    protected boolean dupDetectEx1(AuditTransactionContext auditContext, Object msg,
			BCTrace tracer) {
    	
         if(mMessageContext.getCurrentTransactionContext() == null){
         	mMessageContext.createTransactionContext(tracer);
         }
         EBMS3InboundMsgInterface messageContext = (EBMS3InboundMsgInterface) msg;
		 ILogAccess logHandle = mMessageContext.getAuditHandle();
		 boolean duplicate = false;

		 try {
				 DupDetectionTransactionEntry dupTransEntry = DbAccessFactory
						.createDupDetectTransactionEntry();
				 // The entry is keyed with protocol "ebMS3" and aux1 "Request", together with the
				 // audit context ID and the message ID.
				 dupTransEntry.setProtocolName("ebMS3");
				 dupTransEntry.setProtocolVersion(auditContext.getProtocolVersion());
				 dupTransEntry.setInstallationName(auditContext.getInstallationName());
				 dupTransEntry.setAux5Value(auditContext.getContextID());
				 dupTransEntry.setMsg(messageContext.getMessageID());
				 dupTransEntry.setAux1Value("Request");
				 duplicate = logHandle.dupDetect(dupTransEntry);
                 EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext
                        .getCurrentTransactionContext();
                 // The fingerprint is set for both new and duplicate messages. Only new entries
                 // are added to the transaction, where error paths later remove them.
                 mMessageContext.setFingerPrint(dupTransEntry);
				 if(!duplicate){
					 trContext.addDupTransactionEntry(dupTransEntry, true);
				 } 
				 if(duplicate){
					 //retrieve the context id of the original message
					 EBMS3DupDetectAccessImpl dupImpl = EBMS3DupDetectAccessImpl.getInstance();
					 dupImpl.retrieveContextID(auditContext, dupTransEntry, tracer);
				 }
		} catch (B2BException e) {
			((Object) tracer).equals(e);
		}
		return duplicate;

	}

    /**
     * Compares the reply's security against the operation's settings, in a fixed order. The checks
     * cover encryption, signing, username tokens, signature references for the body and
     * attachments, encryption of the body and attachments, and signed non-repudiation receipts.
     * The first mismatch adds an EBMS3SecurityError referencing the original message and throws
     * ErrorListException, so later checks do not run.
     */
    private void validateSecuritySetting(EBMS3SyncReplyContext messageContext, EBMS3TransactionContext trContext, BCTrace tracer) {
    	String errorMsg = "";
    	String errorCode = "";
        boolean msgEncrypted = messageContext.getMessage().encrypted;
        boolean opEncrypted = trContext.getOperationInfo().getEncryptDoc();
        // XOR flags a mismatch either way. Example: an encrypted message with encryption off
        // fails, and so does a plain message with encryption on. Both true or both false pass.
        if (msgEncrypted ^ opEncrypted) {
        	errorMsg = "Encrypt setting is inconsistent, please check local operation setting and trading partner's";
        	errorCode = EBMS3Util.getErrorCode("EBMS3-173998");
        	errorMsg = EBMS3Util.getErrorDescription("EBMS3-173998", null);
            EBMS3SecurityError errorContent = 
                    new EBMS3SecurityError("EBMS:0102", "FailedDecryption", "failure", "Processing");
                errorContent.setOrigin("security");
                errorContent.setRefToMessageInError(messageContext.getRefToMessageID());
                errorContent.setDescription(errorMsg);
                errorContent.setErrorDetail(errorMsg);
                messageContext.addRuntimeError(errorContent);
        	throw new ErrorListException(errorCode, errorMsg);
        }
        boolean msgSigned = messageContext.getMessage().isSigned();        
        boolean opSigned = trContext.isNrEnabled();
        EBMS3TransactionContext txContext = (EBMS3TransactionContext) this
        								.getMessageContext().getCurrentTransactionContext();
        // The expected signing flag comes from the transaction's non-repudiation setting by
        // default. Synchronous two-way replies use the response action's requirement, and
        // host-initiated push-and-pull uses the pull-response requirement, which applies last.
        if("twoWayTransaction".equals(txContext.getOperationInfo().getOperationType())&&txContext.getOperationInfo().getRequestAction().getResponseReplyPattern().equals("synchronous")) {
	    opSigned = trContext.getResponseAction().isRequireNr();
		}
		if (txContext.getOperationInfo().isTwoWayPushAndPull()&&txContext.isHostInitiated()) {
			opSigned = trContext.getResponseAction().isRequireTWPullRespNr();
		}
        if (msgSigned ^ opSigned) {
        	errorMsg = "Signed setting is inconsistent, please check local operation setting and trading partner's";
        	errorCode = EBMS3Util.getErrorCode("EBMS3-174000");
        	errorMsg = EBMS3Util.getErrorDescription("EBMS3-174000", null);
            EBMS3SecurityError errorContent = 
                    new EBMS3SecurityError("EBMS:0103", "PolicyNoncompliance", "failure", "Processing");
                errorContent.setOrigin("security");
                errorContent.setRefToMessageInError(messageContext.getRefToMessageID());
                errorContent.setDescription(errorMsg);
                errorContent.setErrorDetail(errorMsg);
                messageContext.addRuntimeError(errorContent);
        	throw new ErrorListException(errorCode, errorMsg);
        } 
        
		Boolean opReqUserNameTokenAuthen4request = false;
		Boolean opReqUserNameTokenAuthen4reqonse = false;
		// Pull operations read their username-token requirements from the pulled operation info.
		// All others use the operation info.
		if ("pullTransaction".equals(txContext.getOperationInfo().getOperationType())) {
			opReqUserNameTokenAuthen4request = (Boolean)trContext.getPulledOperationInfo()
					.getReqUserNameTokenAuthen4request();
			opReqUserNameTokenAuthen4reqonse = (Boolean)trContext.getPulledOperationInfo()
					.getReqUserNameTokenAuthen4response();
		} else {
			opReqUserNameTokenAuthen4request = (Boolean)trContext.getOperationInfo()
					.getReqUserNameTokenAuthen4request();
			opReqUserNameTokenAuthen4reqonse = (Boolean)trContext.getOperationInfo()
					.getReqUserNameTokenAuthen4response();
		}
		String protocolName = getMessageContext().getProtocolName();
		trContext.setProtocolName(protocolName);
		EBMS3Message message = (EBMS3Message)messageContext.getMessage().getMessage();
		boolean isUserToken = message.isReqUserToken();
		String messageType = message.getMessageType();
		// Example: a "Request" with no username token while the request requirement is on fails. A
		// "Response" is judged only by the response requirement.
		if ((!isUserToken&&opReqUserNameTokenAuthen4request&&messageType.equals("Request")) || 
				(!isUserToken&&opReqUserNameTokenAuthen4reqonse&&messageType.equals("Response")) ){
			String[] params = {"The received message not contains the UsernameToken but the local operation setting required "};
			errorCode = EBMS3Util.getErrorCode("EBMS3-173131");
			errorMsg = EBMS3Util.getErrorDescription("EBMS3-173131", params);	
	        EBMS3SecurityError errorContent = 
	        		        new EBMS3SecurityError("EBMS:0103", "PolicyNoncompliance", "failure", "Processing");
	            errorContent.setOrigin("security");
	            errorContent.setRefToMessageInError(messageContext.getRefToMessageID());
	            errorContent.setDescription(errorMsg);
	            errorContent.setErrorDetail(errorMsg);
	            messageContext.addRuntimeError(errorContent);
	    	throw new ErrorListException(errorCode, errorMsg);			
		}
		if (msgSigned) {
			Set<String> signedInfoUris = message.getSignedInfoUris();
			//SOAP body id. 
			String idInSoapBody = message.getIdInSoapBody();
			// A null or empty body ID skips the body check. Otherwise the ID must appear among the
			// signed references.
			if (idInSoapBody!=null && 
					!idInSoapBody.equals("") && 
					!signedInfoUris.contains(idInSoapBody)) {
				String[] params = {"Can't find any signature reference for SOAP Body which Id:  "+idInSoapBody};
				errorCode = EBMS3Util.getErrorCode("EBMS3-173130");
				errorMsg = EBMS3Util.getErrorDescription("EBMS3-173130", params);	
		        EBMS3SecurityError errorContent = 
		        		        new EBMS3SecurityError("EBMS:0103", "PolicyNoncompliance", "failure", "Processing");
		            errorContent.setOrigin("security");
		            errorContent.setRefToMessageInError(messageContext.getRefToMessageID());
		            errorContent.setDescription(errorMsg);
		            errorContent.setErrorDetail(errorMsg);
		            messageContext.addRuntimeError(errorContent);
		    	throw new ErrorListException(errorCode, errorMsg);			
			}
			boolean isAttachmentsSigExcluded = EBMS3Util.sIsAttachmentsSigExcluded(messageContext); 
			
			List<BCAttachmentData> attachements =  message.getAttachements();
			String uri = null;
		    Iterator<BCAttachmentData> i = attachements.iterator();
			BCAttachmentData payload = null;
			while(i.hasNext()) {
			    payload = (BCAttachmentData)i.next();
			    // Each attachment's content ID is converted through EBMS3AttachementID before
			    // being looked up among the signed references. When attachments are excluded from
			    // signing, the check passes.
			    uri = new EBMS3AttachementID(payload.contentID()).toString(); 
		        if(	 !signedInfoUris.contains(uri) && !isAttachmentsSigExcluded ) {
		    	  String[] params = {"Can't find any signature reference for SOAP w/Attachments which uri:  "+uri};
				  errorCode = EBMS3Util.getErrorCode("EBMS3-173130");
				  errorMsg = EBMS3Util.getErrorDescription("EBMS3-173130", params);	
		          EBMS3SecurityError errorContent = 
		        		        new EBMS3SecurityError("EBMS:0103", "PolicyNoncompliance", "failure", "Processing");
		            errorContent.setOrigin("security");
		            errorContent.setRefToMessageInError(messageContext.getRefToMessageID());
		            errorContent.setDescription(errorMsg);
		            errorContent.setErrorDetail(errorMsg);
		            messageContext.addRuntimeError(errorContent);
		    	  throw new ErrorListException(errorCode, errorMsg);			
			    }
		    }
		}

		if (msgEncrypted) {
			String idInSoapBody = message
					.getIdInSoapBody();
			Boolean isDecryptedBody = message
					.isDecryptedBody();
			// -> SOAP Body not be encrypted.
			if (idInSoapBody != null && !idInSoapBody.equals("") && !isDecryptedBody) {
				// An encrypted message with a body ID must report its body as decrypted.
				String[] params = { "The SOAP Body not be encrypted. " };
				errorCode = EBMS3Util
						.getErrorCode("EBMS3-173132");
				errorMsg = EBMS3Util.getErrorDescription(
								"EBMS3-173132", params);
				EBMS3SecurityError errorContent = 
		        		        new EBMS3SecurityError("EBMS:0103", "PolicyNoncompliance", "failure", "Processing");
		            errorContent.setOrigin("security");
		            errorContent.setRefToMessageInError(messageContext.getRefToMessageID());
		            errorContent.setDescription(errorMsg);
		            errorContent.setErrorDetail(errorMsg);
		            messageContext.addRuntimeError(errorContent);
				throw new ErrorListException(errorCode, errorMsg);
			}

			// SOAP Attachment.
			boolean isAttachmentsEncExcluded = EBMS3Util.sIsAttachmentsEncExcluded(messageContext);
			Set<String> decryptedInfoIds = message.getDecryptedInfoIds();
			List<BCAttachmentData> attachements = message.getAttachements();
			// Only counts are compared. Example: three attachments with two decrypted IDs fail
			// unless attachments are excluded, while three IDs pass even if they name other parts.
			if (decryptedInfoIds.size() != attachements.size()
					&& !isAttachmentsEncExcluded) {
				String[] params = { "One or more SOAP w/Attachments not be encrypted.  " };
				errorCode = EBMS3Util
						.getErrorCode("EBMS3-173132");
				errorMsg = EBMS3Util.getErrorDescription(
								"EBMS3-173132", params);
				EBMS3SecurityError errorContent = 
		        		        new EBMS3SecurityError("EBMS:0103", "PolicyNoncompliance", "failure", "Processing");
		            errorContent.setOrigin("security");
		            errorContent.setRefToMessageInError(messageContext.getRefToMessageID());
		            errorContent.setDescription(errorMsg);
		            errorContent.setErrorDetail(errorMsg);
		            messageContext.addRuntimeError(errorContent);
				throw new ErrorListException(errorCode, errorMsg);
			}
		}

		boolean needNrReceipt = trContext.isRequestNrMshReceipt();
		boolean isSign = messageContext.getMessage().isSigned();
		boolean isNeedAck = trContext.isRequestAckRequested();
		
		// Host-initiated push-and-pull takes its ack requirement from the response side.
		if (trContext.getOperationInfo().isTwoWayPushAndPull()&&trContext.isHostInitiated()) {
			isNeedAck = trContext.isResponseAckRequested();
		}
        // ^ binds tighter than &&, so this reads (signed XOR NR receipt needed) AND ack needed.
        // Example: signed with no NR receipt needed and an ack needed fails, and the same without
        // an ack passes.
        if (isSign ^ needNrReceipt && isNeedAck) {
        	errorMsg = "Message is signed, but operation setting needs not Non-repudiation of MSH Receipt.";
        	errorCode = EBMS3Util.getErrorCode("EBMS3-173999");
        	errorMsg = EBMS3Util.getErrorDescription("EBMS3-173999", null);
            EBMS3SecurityError errorContent = 
                    new EBMS3SecurityError("EBMS:0103", "PolicyNoncompliance", "failure", "Processing");
                errorContent.setOrigin("security");
                errorContent.setRefToMessageInError(messageContext.getRefToMessageID());
                errorContent.setDescription(errorMsg);
                errorContent.setErrorDetail(errorMsg);
                messageContext.addRuntimeError(errorContent);
        	throw new ErrorListException(errorCode, errorMsg);
        }
		
	}
}
