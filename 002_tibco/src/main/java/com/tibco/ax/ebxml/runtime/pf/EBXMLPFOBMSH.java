/*
 * Drives an outbound ebXML message through packaging, sending and handling of the trading
 * partner's synchronous reply, and hands message-type-specific decisions to the state processor
 * that the StateEngine picks for this service. preProcessMsg packages the message unless the
 * transaction is cancelled. postProcessMsg is called repeatedly for one execStateID, and the loop
 * count selects the step: move to the response thread pool, then handle the sync response, then
 * run exception handling. handleSyncResponse checks the HTTP status, unpacks the reply through the
 * EBXMLOBMSH handler, emits advisory data in QA mode and stores the resulting hint on the
 * transaction context. Subclasses supply auditing, file cleanup and delivery to the private
 * process.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.ebxml.runtime.exception.ErrorListException;
import com.tibco.ax.ebxml.runtime.exception.SoapFaultException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgReplyContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.NanoTime;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.MiscUtil;

public abstract class EBXMLPFOBMSH extends OBMSHService implements EBXMLConstants 
{
	private static final long serialVersionUID = -2951063291281763959L;

	// Used to look up the current state processor and hand-over control to it
	private StateEngine stateEngine = StateEngine.getInstance();

	public EBXMLPFOBMSH(OBMessageContext context, BCTrace trace) {
		super(context, trace);
	}

	/**
	 * Does nothing when outboundStateReached reports the state. Otherwise it records the state as
	 * current and logs the message reference if msgData holds one, else the payload; parent and
	 * closure IDs are null without a context.
	 */
	protected void auditLog(String auditState, String status,
			String description, MessageData msgData, BCTrace trace) {
		String closureID = mMessageContext != null ? ((OBMessageContext)mMessageContext).getClosureID() : null;
        String parentID = mMessageContext != null ?  ((OBMessageContext)mMessageContext).getParentID() : null;
        
        if (outboundStateReached(auditState)) {
        	return;
        }
        
        // Remember the current audit state
        setCurrentAuditState(auditState);

        Object data = null;
        if (msgData != null) {
            if (msgData.isMsgAReference()) {
            	data = msgData.getMsgReference();
            }
            else {
            	data = msgData.getMessage();
            }
        }
        auditLog(auditState, status, description, data, null, parentID, closureID, true, trace);
	}
	
	  /**
	   * Unwraps a SyncReply payload to its reply message before delegating to the abstract
	   * auditLog overload. msgData must not be null, because getMessage is called on it directly.
	   */
	  public void toDoAuditLog(String auditState, String status, String description, EBXMLSyncReplyContext reply,
			  MessageData msgData, BCTrace trace) {
		  if (msgData.getMessage() instanceof SyncReply) {
			  msgData = ((SyncReply) msgData.getMessage()).getReplyMsg();
		  }
		  auditLog(auditState, status, description, reply, msgData,	trace);
	  }

	  /**
	   * Returns 64 untouched when cancelTransaction reports true. Otherwise an EBXMLOBMSH handler
	   * is packaged through the state engine, so the current state processor decides the hint,
	   * while any other handler uses its own packageMsg.
	   */
	  protected int preProcessMsg(String execStateID, int hints) {
		int hint = 64;
		    
		BCTrace trace = getTracer(execStateID);
		  
		if (!cancelTransaction(execStateID, hints, trace)) {
			// Delegate to the eBxml specific handler for packageMsg processing
			if (mMSHHandler instanceof EBXMLOBMSH) {
				hint = stateEngine.packageMessage(this, (EBXMLOBMSH)mMSHHandler, execStateID, hints, trace);
			}
			else {
				hint = mMSHHandler.packageMsg(execStateID, hints, trace);
			}
		}
		
		return hint;		
	}

	protected int postProcessMsg(String execStateID, int hints) {
		int hint = 8;
		
		BCTrace trace = getTracer(execStateID);
		
		// Local reference to the message context
		OBMessageContext ctx = (OBMessageContext)mMessageContext;
		
		if (trace.isPerfTest()) {
			trace.trace(BCTraceLevel.PERFTEST,
					"sent request to trading partner-end_time=" + NanoTime.getNanoTime() + "nanoseconds");
		}
		
		// First pass: continue in the response thread pool
    	if (getCurrentLoopCount(execStateID) == 0) {
    		setOpExecutionThreadPool(getProcessResponseThreadPool());
    		setNextOpExecutionInThread(execStateID, 86400000L);
    		return 32;
    	}
    	
    	// Second pass: handle the sync response from the trading partner
    	if (getCurrentLoopCount(execStateID) == 1) {
    		
    		logSyncResponse(execStateID, hints, trace);
    		
			hint = handleSyncResponse(execStateID, hints, trace);
			
			// 128 is returned by handleSyncResponse only on the responseOnly ErrorList path.
			// Execution then proceeds with 32 and files are kept; the loop-count-2 branch runs
			// handleException and cleanup. Any other hint cleans up at once.
			if (hint == 128) {
				proceedExecution(execStateID, 32, null);
			}
			else {
				doCleanupFiles(ctx, trace);
				proceedExecution(execStateID, hint, null);
			}
    		return 512;					
    	}  

    	// Third pass: hand the sync reply to the exception handling
    	if (getCurrentLoopCount(execStateID) == 2) {
    		
            // The cast relies on handleSyncResponse having replaced the reply message with the
            // unpacked EBXMLSyncReplyContext.
            hint = handleException((EBXMLSyncReplyContext)mSyncReply.getReplyMsg().getMessage(), execStateID, hints, trace);
            doCleanupFiles(ctx, trace);
            
    	}
    	
		// Loop counts of 2 and above all return 64; the hint from handleException is not returned
		// here.
		return 64;
	}

	protected abstract void doCleanupFiles(OBMessageContext ctx, BCTrace trace);
	
	/**
	 * Returns 64 for failed transport or unpack, 128 for the responseOnly ErrorList case, and
	 * otherwise the state processor's hint. Every path stores the hint through setSyncReplyHint.
	 */
	public final int handleSyncResponse(String execStateID, int hints, BCTrace trace) {
		
		int hint = 8;
		
		// Computed first so that every error audit below uses the state matching the message type
		// and reply mode.
		mCurrentAuditState = this.getAuditState();
			
        String statusCode = mSyncReply.getStatusCode();
		// For example, "404" marks the message failed and returns 64. "500" with no body also
		// returns 64, but without setMsgFailed. "500" with a body falls through and is unpacked
		// like a normal reply.
		if (!RuntimeUtils.sIsGoodStatus(statusCode)) {
            if (!"500".equals(statusCode)) {  // Non-2XX response that *isn't* a 500
                mMessageContext.setMsgFailed(true);
                ebXMLAuditLogForError(mCurrentAuditState, statusCode, mSyncReply.getStatusMsg(), mSyncReply.getReplyMsg(), trace);
                EBXMLTransactionContext ebTransactionContext = (EBXMLTransactionContext) mMessageContext.getCurrentTransactionContext();
                ebTransactionContext.removeHibernation(trace);
    			ebTransactionContext.setSyncReplyHint(64);
    			return 64;
            }
            else {  // Non-2XX response with status code 500
                if (mSyncReply.getReplyMsg() == null) {
                    ebXMLAuditLogForError(mCurrentAuditState, statusCode, mSyncReply.getStatusMsg(), mSyncReply.getReplyMsg(), trace);
                    EBXMLTransactionContext ebTransactionContext = (EBXMLTransactionContext) mMessageContext.getCurrentTransactionContext();
                    ebTransactionContext.removeHibernation(trace);
                    ebTransactionContext.setSyncReplyHint(64);
                    return 64;
                }
            }
        }
				
		EBXMLSyncReplyContext ebxmlSyncReply = null;
		boolean isNoContentHTTPReply = false;
		MessageData replyMsgData = mSyncReply.getReplyMsg();
		EBXMLTransactionContext ebTransactionContext = (EBXMLTransactionContext) mMessageContext.getCurrentTransactionContext();
			
        try {
        	
			// Sends INITIATOR.ACK to the private process before the reply is unpacked, when the
			// state engine reports message type 0 for this service.
			if (stateEngine.isProcessMsgType(this, 0)) {
				sendBoMsgToPP("INITIATOR.ACK", execStateID, hints, trace);
			}			
        	
			// With no body or a 204 status, nothing is unpacked and the state engine receives a
			// null reply.
			if (replyMsgData != null && replyMsgData.getMessage() != null
                 && !mSyncReply.getStatusCode().equals("204")) {
				try {
					ebxmlSyncReply = ((EBXMLOBMSH) mMSHHandler).unpackSyncReply(execStateID, hints, trace);
				}
			 	catch (SoapFaultException e) {
			 		// A SOAP fault carrying the EBXML-173621 code counts as a no-content reply and
			 		// processing continues with a null reply. Any other fault is audited,
			 		// hibernation is removed and 64 is returned.
			 		if (e.getErrorCode().equalsIgnoreCase(EBXMLUtil.getErrorCode("EBXML-173621"))) {
						isNoContentHTTPReply = true;
						trace.warn("Received a no-content HTTP reply with status code " + mSyncReply.getStatusCode());
					}
					else {
						ebXMLAuditLogForError(mCurrentAuditState, e.getErrorCode(), e.getMessage(), replyMsgData, trace);
						ebTransactionContext.removeHibernation(trace);
	                    ebTransactionContext.setSyncReplyHint(64);
	                    return 64;
					}
			 	}
							
				// Skipped for no-content replies because sendAdvisoryInfo dereferences the reply
				// in QA mode.
				if (!isNoContentHTTPReply) {
					sendAdvisoryInfo(ebxmlSyncReply, execStateID, hints, trace);
				}
			}
			
			hint = stateEngine.handleSyncReplyInMsh(ebxmlSyncReply, this, (EBXMLOBMSH) mMSHHandler, execStateID, hints, trace);
						
			// Replace the raw reply with the unpacked ebXML reply
			if (replyMsgData != null) {
				// For 204 or no-content replies this stores null, since ebxmlSyncReply was never
				// assigned.
				replyMsgData.setMessage(ebxmlSyncReply);
			}			
		}
		catch (ErrorListException e) {	
			// ebxmlSyncReply is still null if unpacking threw. getMessageType(null) gives 4, so
			// that case never takes the 128 branch.
			int msgType = this.getMessageType(ebxmlSyncReply);
			trace.error(e);
			// Only responseOnly requests whose reply type is not 4, 5 or 1 return 128. Every other
			// ErrorListException is traced and falls through with the current hint, 8 unless the
			// state engine already returned.
			if ((4 != msgType)
					&& (5 != msgType)
					&& (1 != msgType)
					&& "responseOnly".equals(ebTransactionContext.getRequestAction().getSyncMode())) {
				replyMsgData.setMessage(ebxmlSyncReply);
				ebTransactionContext.setSyncReplyHint(128);
				return 128;
			}
		}
		
		ebTransactionContext.setSyncReplyHint(hint);
		return hint;
	}

	  /**
	   * GtwyRuntimeException causes are answered through sendResponderOrAckForError with a null
	   * code and the cause message. Other causes are traced and audited. Both paths mark the
	   * message failed, remove hibernation and return the default error reply.
	   */
	  protected ErrorReply handleError(String execStateID, ServiceException e, BCTrace trace) {
	    
	    Throwable cause = (e.getCause() != null) ? e.getCause() : e;
	    EBXMLTransactionContext ebTransactionContext = (EBXMLTransactionContext) mMessageContext.getCurrentTransactionContext();
	    String errorCode = null;
	    String errorString = cause.getMessage();
		if (cause instanceof GtwyRuntimeException) {
			EBXMLUtil.sendResponderOrAckForError(errorCode, errorString, mMessageContext, ebTransactionContext, this, trace);			
		}
		else {			
			if (cause instanceof EBXMLRuntimeException ) {
				EBXMLRuntimeException ebXMLRuntimeException = (EBXMLRuntimeException) cause;
				errorCode = ebXMLRuntimeException.getErrorCode();
			}

			// For example, a plain IOException cause gets code "500" and the text "Error while
			// processing outbound message, " plus its full cause chain.
			if (null == errorCode) {
				errorCode = "500";
			}
			// Generate the error string						
			String errorPrefix = (cause instanceof BCRepositoryConnException) ? "Error while accessing repository, " : "Error while processing outbound message, ";					
			errorString = errorPrefix + MiscUtil.extractFullCause(cause);

			trace.error(errorString);
			trace.error(e);
			auditLogForError(mCurrentAuditState, errorCode, errorString, null, trace);
		}
	    mMessageContext.setMsgFailed(true);
		ebTransactionContext.removeHibernation(trace);
		
		return createDefaultErrorReply(trace);
	  }
	  
	  abstract protected void auditLog(String auditState, String status,
			  String description, EBXMLSyncReplyContext reply,
			  MessageData msgData, BCTrace trace);
	  abstract public int handleException(EBXMLSyncReplyContext reply,
			  String execStateID, int hints, BCTrace trace);
	  abstract public void sendBoAdvisory(EBXMLSyncReplyContext reply,
			  String execStateID, int hints, BCTrace trace);
	  abstract public void sendBoMsgToPP(String adlEventName, String execStateID,
			  int hints, BCTrace trace);
	  abstract public void toDoResponseAck(EBXMLSyncReplyContext reply,
			  String execStateID, int hints, BCTrace trace);
	  abstract public void toDoInitiatorResponse(EBXMLSyncReplyContext reply,
			  String execStateID, int hints, BCTrace trace);
	  abstract public void ebXMLAuditLogForError(String auditState, String errorCode,
			  String errorString, Object messageData, BCTrace trace);
	  
	  // Audit state for the reply, based on the message type and the sync reply mode
	  private String getAuditState() {
		  EBXMLTransactionContext ebxmlTransactionContext = (EBXMLTransactionContext)mMessageContext.getCurrentTransactionContext();
		  String replyMode = ebxmlTransactionContext.getSyncReplyMode();
		  boolean isSync = (!"none".equals(replyMode));
		  switch (this.getMessageType()) {
		  	case 0 :
		  		return isSync ? (
		  			"responseOnly".equals(replyMode) ? "RESPONSE_FROM_TP" : "ACK_FROM_TP") : "ERROR_FROM_TP"; 
		  	case 1 :
		  		return "ERROR_FROM_TP";
		  	case 2 :
		  		return isSync ? "ACK_FROM_TP" : "ERROR_FROM_TP";
		  	case 3 :
		  		return isSync ? "ACK_FROM_TP" : "ERROR_FROM_TP";
		  	case 4 :
		  		return "ERROR_FROM_TP";
		  	case 5 :
		  		return "ERROR_FROM_TP";
		  	case 6 :
		  		return "ACK_FROM_TP";
		  }
		  return null;
	  }
	  	  
	  /**
	   * Any context that is not an EBXMLOBMsgContext is cast to EBXMLIBMsgReplyContext, so the
	   * initial 1 is always overwritten.
	   */
	  protected int getMessageType() {
		  int msgType = 1;
		  if(mMessageContext instanceof EBXMLOBMsgContext){
			  EBXMLOBMsgContext ctx = (EBXMLOBMsgContext)mMessageContext;
			  msgType = ctx.getMsgType();
		  }
		  else {
			  EBXMLIBMsgReplyContext ctx = (EBXMLIBMsgReplyContext)mMessageContext;
			  msgType = ctx.getMsgType();
		  }
		  return msgType;
	  }
	  
	  /**
	   * A null reply counts as type 4, which handleSyncResponse excludes from the 128 path.
	   */
	  protected int getMessageType(EBXMLSyncReplyContext reply) {		  
		  return reply != null ? EBXMLUtil.getMessageType(reply) :
			  4;
	  }
	  
	  public boolean raiseStoredException() {
		  return true;
	  }
	  
	  /**
	   * Only in QA run mode, the reply is tagged with the destination transport type, "sync", and
	   * request or response processing. It is then sent as an ADVISORY.SIGNALS message, and a
	   * transport failure is only traced so reply handling goes on.
	   */
	  protected void sendAdvisoryInfo(EBXMLSyncReplyContext syncReply, String execStateID, int prevHints, BCTrace trace) {	  
	    	// Nothing to do if QA is not activated
	    	if (!EBXMLUtil.sIsRunModeQa(mMessageContext)) {
	    		return;
	    	}
	    	
	    	// Construction of data for Advisory Information in case of Activation Of QA Option
	        // Send transport type for SYNC messages 	    	
			syncReply.setTransportType(((OBMessageContext)mMessageContext).getDestTransport().getType().toString());
			syncReply.addMessageType("sync");

			// Send Message Type to differentiate Business Transaction
			EBXMLTransactionContext trCtx = (EBXMLTransactionContext)mMessageContext.getCurrentTransactionContext();
			if (trCtx.isProcessRequest()) {				
				syncReply.addMessageType("requestProcessing");
			}
			else {
				syncReply.addMessageType("responseProcessing");
			}
	        RequestMsgData rmData = EBXMLUtil.formatAdvisoryInfoBoMsgData(mMessageContext, syncReply, this, "ADVISORY.SIGNALS", execStateID, prevHints, trace);
	        try {     
				BoCommunicator.sSendMsg(rmData, mMessageContext, null, trace);
	        }
	        catch (RuntimeTransportException ex) {
	        	String errorMsg = "Error sending inbound message to private process, details: " + ex.getMessage(); 
	        	trace.error(errorMsg);
	            trace.error(ex);
	        }
	    }

}
//      end class EBXMLPFOBMSH
