/*
 * Handles the request side of an ebXML exchange for both directions. Inbound, it flags the
 * transaction for processing, builds any synchronous reply, hibernates the transaction and
 * forwards the request to PP. Ping and status requests are answered internally instead. Outbound,
 * it packages the request, hibernates it with a mode-specific timeout, and dispatches the
 * partner's synchronous reply by message type. All methods share state through the
 * EBXMLTransactionContext held by the service's message context: its sync reply mode, ack and
 * receipt flags, and operation info decide each branch. Methods write status hints and the
 * process-request flag back to that context and return an int hint value.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageFactory;
import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLDupDetectAccessImpl;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.ReceiptException;
import com.tibco.ax.ebxml.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBBMHService;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBBMHService;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMSHService;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.transport.interComponent.InterComponentException;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Overrides the StateProcessorAdapter callbacks for the request message. Each one reads the
 * current EBXMLTransactionContext and returns a hint value chosen from that context's sync reply
 * mode and ack/receipt flags.
 */
public class RequestStateProcessor extends StateProcessorAdapter {
	
	private static final long serialVersionUID = -7071576565012773057L;

	/**
	 * Marks the inbound transaction as a partner-initiated request to process and rejects orphans.
	 * Every path that does not throw returns 8, whether or not the message is a duplicate under
	 * duplicate elimination.
	 */
	@Override
	public int handleAsyncMsgInMsh(EBXMLPFIBMSH service, EBXMLIBMSH ibmsh, String execStateID, int prevHints,BCTrace trace){
		int hints = 8;
		EBXMLIBMsgContext msgContext = (EBXMLIBMsgContext) service.getMessageContext();
        EBXMLTransactionContext txContext = (EBXMLTransactionContext) msgContext.getCurrentTransactionContext();
        // These flags and status hint 256 are written before the orphan check, so they are already
        // on the context when the exception below is raised.
        txContext.setProcessRequest(true);
        txContext.setHostInitiated(false);
        txContext.setStatusHint(256); 
        // A request with no current action is rejected. The transaction's duplicate-detection
        // entry is removed first, then StaleOrInvalidMsgException ends handling.
        if(txContext.getCurrentAction() == null) {
        	txContext.removeDuptransactionEntry(trace);
        	throw new StaleOrInvalidMsgException("orphan request");
        }
        
        // Duplicate elimination counts as on only for the exact values always or perMessage. A
        // null or any other value gives false because the literal is the receiver of equals.
        String dupElimination = txContext.getRequestAction().getDupElimination();
        boolean dupEliminated = "always".equals(dupElimination) || "perMessage".equals(dupElimination);
        if(msgContext.isDuplicated() && dupEliminated) return hints;
        return hints;
	}
	
    /**
     * Chooses the synchronous reply by sync reply mode. It returns 2 when it installs a reply
     * itself, the value from ibmsh in the ack branch, and 8 otherwise.
     */
    @Override
    public int createSyncMshReply(EBXMLPFIBMSH service, IBMSH ibmsh, String execStateID, int prevHints,BCTrace trace) {
            int hints = 8;
            EBXMLTransactionContext txContext =
                (EBXMLTransactionContext) service.getMessageContext().getCurrentTransactionContext();
            EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) service.getMessageContext();
            String syncMode = txContext.getSyncReplyMode();
            // In responseOnly mode only a duplicate under duplicate elimination gets a reply here.
            // A first-time message leaves no reply set, and 8 is returned.
            if ("responseOnly".equals(syncMode)) {
                if(messageContext.isDuplicated() && txContext.isDupElimination()) {
                    // The stored reply is looked up for the last duplicate transaction entry. The
                    // current message ID is then replaced with the ID the dup-detect singleton
                    // reports after that lookup.
                    EBXMLDupDetectAccessImpl dupDetectImpl = EBXMLDupDetectAccessImpl.getInstance();
                    SyncReply reply = dupDetectImpl.retrieveReply(messageContext.getAuditContext(),
                                                                  txContext.getLastDuptransactionEntry(),
                                                                  trace);
                    if (service.getMessageContext() instanceof EBXMLIBMsgContext) {
                    	((EBXMLIBMsgContext) service.getMessageContext()).setCurrentMessageID(
                                                              dupDetectImpl.getMessageId());
                    }
                    // A stored reply is audited as RESPONSE_SENT_TO_TP with status COMPLETED and
                    // replayed. Without one, a 204 No Content HTTP reply is sent, so the duplicate
                    // still gets an answer.
                    if (reply != null) {
                        String tempState = "RESPONSE_SENT_TO_TP";
                        String description = EBXMLUtil.getLogDescription("EBXML-170165",null);                   
                        service.auditLog(tempState, "COMPLETED", description,reply.getReplyMsg(), trace);
                    }
                    else {
                        reply = HandlerUtil.sCreateHTTPSyncReply(service.getMessageContext(), "204",
                                                                                    "No Content");                       
                    }
                    // Hints become 2 only when a reply object exists; if the 204 helper returned
                    // null, the method would return 8 with no reply set.
                    if (reply != null) {
                        service.setSyncReply(reply);
                        hints = 2;
                    }
                }
        
            } else if (txContext.isAckRequested() &&
                                                  "mshSignalsOnly".equals(syncMode)) {
                hints = ibmsh.createAndSetSyncReply(execStateID, prevHints,trace);
                String status = "PENDING";            
                String description = "Message packaged";
                service.auditLog("PACKAGED_ACK", status, description,service.getSyncReply().getReplyMsg(), trace);
                // Status hint 512 is set between the PACKAGED_ACK and ACK_SENT_TO_TP audit
                // entries.
                txContext.setStatusHint(512);
                description = EBXMLUtil.getLogDescription("EBXML-170191",null);
                status = "PENDING";
                // The ack send is recorded as COMPLETED rather than PENDING only for a duplicate
                // under duplicate elimination.
                if(messageContext.isDuplicated() && messageContext.isDupElimination()) status = "COMPLETED";                
                service.auditLog("ACK_SENT_TO_TP", status, description, null, trace); 
            }else {				
                /*
                 * No synchronous signal expected: answer with an empty HTTP 204 reply.
                 * An Ack for sync reply mode none is handled in createAsyncMshReply.
                 */
                 SyncReply reply =
                     HandlerUtil.sCreateHTTPSyncReply(service.getMessageContext(), "204",
                                                                                 "No Content");
                    service.setSyncReply(reply);
                    hints = 2;
            }
            return hints;
    }
	
	/**
	 * Returns 64 for a duplicate under duplicate elimination in responseOnly mode, the same case
	 * in which createSyncMshReply looks up the stored reply. With an ack requested and sync mode
	 * none, ibmsh prepares the asynchronous reply context and status hint 512 is set. Otherwise 8.
	 */
	@Override
	public int createAsyncMshReply(EBXMLPFIBMSH service, IBMSH ibmsh, String execStateID,int prevHints,BCTrace trace){
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext().getCurrentTransactionContext();
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) service.getMessageContext();
		if(messageContext.isDuplicated() && txContext.isDupElimination()
				&& "responseOnly".equals(txContext.getSyncReplyMode())){
				return  64;
		}
		if(txContext.isAckRequested() && "none".equals(txContext.getSyncReplyMode())){
			
			 // The hint from setAsyncReplyContext is returned unchanged after the status hint is
			 // written.
			 int hint = ibmsh.setAsyncReplyContext(execStateID, prevHints, trace);
			 txContext.setStatusHint(512);
			 return hint;
		}
		return 8;
	}
	
	/**
	 * Returns null unless a receipt ack is required. In that case status hint 1024 is set and the
	 * same value 1024 is passed to the service to build the receipt ack.
	 */
	@Override
	public MessageData createAsyncBmhReply(EBXMLPFIBBMH service,	String execStateID, int prevHints, BCTrace trace) {
        EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext().getCurrentTransactionContext();
		MessageData asyncAckMsg =null;
		 if (txContext.isReceiptAckRequired()) {
             txContext.setStatusHint(1024);
            asyncAckMsg = service.createReceiptAck(1024, execStateID, prevHints, trace);
              
        } 
		return asyncAckMsg;
	}
	
	 /**
     * Default implementation for handling the message in BMH. Unless a receipt
     * acknowledgement is required, the transaction is hibernated and the request
     * is sent to the PP.
     * @param service - the session bean
     * @param execStateID - the node id
     * @param prevHints
     * @param trace
     * @return the execution hints for the next state
     */
    @Override
    public int handleAsyncMsgInBmh(EBXMLPFIBBMH service,
                                   String execStateID,
                                   int prevHints,
                                   BCTrace trace) {
    	
        EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext().getCurrentTransactionContext();
        // A required receipt ack returns 4 before any hibernation or forwarding. The
        // hibernate-and-forward steps for that case appear in handleBmhAsyncAckReply, which tests
        // the same flag.
        if (txContext.isReceiptAckRequired())
                        return 4;
        // Hints stay 64 if a B2BException interrupts the try block before sendBoMsgToPP returns.
        int hints = 64;
        // Ping and status-request messages skip hibernation and go straight to PP with the same
        // RESPONDER.REQUEST name.
        if(!txContext.isPing() && !txContext.isStatusRequest()) {
            try {
            	EBXMLOperationInfo opInfo = txContext.getOperationInfo();
                // A request-response operation hibernates for the response action's time to
                // perform, converted from minutes to milliseconds. For example, 30 minutes gives
                // 30*60*1000 = 1,800,000 ms. A notify uses the request action's persist duration,
                // with 65536 instead of 131072 as the third argument.
                if (!opInfo.isNotify()) {
                        txContext.hibernateParam(null, 0, 131072,
                                                opInfo.getResponseAction().getTimeToPerform() * 60 * 1000,
                                                false);
                        // Expiry and closure ID are read only after hibernateParam has run, and
                        // the message context is prepared before the transaction is hibernated
                        // under that closure ID.
                        long expiry = txContext.getTimeToWait();
                        String hiberId = txContext.getClosure();
                        service.getMessageContext().prepareToHybernate();
                        EBXMLHibernation.hibernateTransaction(hiberId, expiry, txContext, trace);
                        
                }else {
                	txContext.hibernateParam(null, 0, 65536,
                                opInfo.getRequestAction().getPersistDuration()*60*1000,
                                false);
                    long expiry = txContext.getTimeToWait();
                    String hiberId = txContext.getClosure();
                    service.getMessageContext().prepareToHybernate();
                    EBXMLHibernation.hibernateTransaction(hiberId, expiry, txContext, trace);
                }
                // Forwarding happens only after hibernation succeeds. A B2BException from any
                // earlier step skips it and leaves hints at 64.
                hints = service.sendBoMsgToPP("RESPONDER.REQUEST", execStateID, prevHints, trace);
            }catch(B2BException ex){
				// The failure is audited as an error on state REQUEST_SENT_TO_PP, with the
				// exception message as the only parameter of error EBXML-173701, and is not
				// rethrown. The cast requires the service to be an EBXMLIBBMHService.
				String state = "REQUEST_SENT_TO_PP";
				String[] params = new String[1];
				params[0] = ex.getMessage();
				String errorCode = EBXMLUtil.getErrorCode("EBXML-173701");
				String errorMsg = EBXMLUtil.getErrorDescription("EBXML-173701",params);
				((EBXMLIBBMHService)service).ebXMLAuditLogForError(state,errorCode,errorMsg,trace);
            }
        }else 
                hints = service.sendBoMsgToPP("RESPONDER.REQUEST", execStateID, prevHints, trace);
            
        return hints;
    }
	
	/**
	 * Default implementation for handling inbound Ack reply in BMH. 
	 * The default implementation hibernates the transaction and sends the request on for further processing.
	 * @param service - the session bean
	 * @param execStateID - the node id
	 * @param prevHints
	 * @param trace
	 * @return the execution hints for the next state
	 */
	@Override
	public int handleBmhAsyncAckReply(EBXMLPFIBBMH service, String execStateID, int prevHints, BCTrace trace){
		EBXMLTransactionContext txContext =
                (EBXMLTransactionContext) service.getMessageContext().getCurrentTransactionContext();
            // Hibernation and forwarding run only when all of these hold: a receipt ack is
            // required, the mode is mshSignalsOnly or is none without an ack request, and the
            // request is still marked for processing. Because && evaluates left to right,
            // handleInternalService runs, and may answer a ping or status request, only after
            // those conditions hold.
            String syncMode = txContext.getSyncReplyMode();
            if(txContext.isReceiptAckRequired() && ("mshSignalsOnly".equals(syncMode) ||
                                                                        ("none".equals(
                                                                                                                              syncMode) && !txContext.isAckRequested()))
            && txContext.isProcessRequest() && !handleInternalService(service, execStateID, prevHints, trace)) {
            try {
                            // Same timeout choice as in handleAsyncMsgInBmh. Response action time
                            // to perform with 131072 for request-response, request action persist
                            // duration with 65536 for notify, both minutes times 60,000.
                            EBXMLOperationInfo opInfo = txContext.getOperationInfo();
                            if (!opInfo.isNotify()) {
                                    txContext.hibernateParam(null, 0, 131072,
                                                            opInfo.getResponseAction().getTimeToPerform() * 60 * 1000,
                                                            false);
                                    long expiry = txContext.getTimeToWait();
                                    String hiberId = txContext.getClosure();
                                    service.getMessageContext().prepareToHybernate();
                                    EBXMLHibernation.hibernateTransaction(hiberId, expiry, txContext, trace);
                                    
                            }else {
                            	txContext.hibernateParam(null, 0, 65536,
                                            opInfo.getRequestAction().getPersistDuration()*60*1000,
                                            false);
                                long expiry = txContext.getTimeToWait();
                                String hiberId = txContext.getClosure();
                                service.getMessageContext().prepareToHybernate();
                                EBXMLHibernation.hibernateTransaction(hiberId, expiry, txContext, trace);
                            }
                            // The hint returned by sendBoMsgToPP is discarded; this method returns
                            // 64 on every path.
                            service.sendBoMsgToPP("RESPONDER.REQUEST", execStateID,
                                                                       prevHints,trace);
            }catch(B2BException ex){
            	// Errors are audited on state REQUEST_SENT_TO_PP with error EBXML-173701 and
            	// swallowed, as in handleAsyncMsgInBmh.
            	String state = "REQUEST_SENT_TO_PP";
				String[] params = new String[1];
				params[0] = ex.getMessage();
				String errorCode = EBXMLUtil.getErrorCode("EBXML-173701");
				String errorMsg = EBXMLUtil.getErrorDescription("EBXML-173701",params);
				((EBXMLIBBMHService)service).ebXMLAuditLogForError(state,errorCode,errorMsg,trace);
            }
        }
		return 64;
	}
	
	/**
     * Default implementation for packaging the message.
     * The default implementation packages the request.
     * @param service - the session bean
     * @param obmsh - the OMSH execution method
     * @param execStateID - the node id
     * @param prevHints
     * @param trace
     * @return the execution hints for the next state
     */
    @Override
    public int packageMessage(EBXMLPFOBMSH service, EBXMLOBMSH obmsh, String execStateID, int prevHints,
                              BCTrace trace) {
            // The outbound MSH packages the request with the value 1. A result of 64 skips the
            // audit and hibernation. Any other result is audited as PACKAGED_REQUEST with status
            // PENDING and followed by doHibernate.
            int hints =
                obmsh.packageMessage(1, execStateID, prevHints,
                                     trace);
			if(hints != 64) {
				String status = "PENDING";            
				String description = "Message packaged";
				 service.toDoAuditLog("PACKAGED_REQUEST", status, description, null, 
								service.getMessageContext().getBusinessMsg().getMessage(), trace);
				// doHibernate logs its own failures, so the packaging hint is returned even when
				// hibernation fails.
				doHibernate(service, obmsh, execStateID, prevHints, trace);
			}
			return hints;
    }
	
	/**
	 * Hibernates the outbound request transaction under its hibernation ID. The hibernateParam
	 * value and the timeout are chosen by sync reply mode, receipt requirement and whether the
	 * operation is a notify.
	 */
	private void doHibernate(EBXMLPFOBMSH service, EBXMLOBMSH obmsh, String execStateID, int prevHints, BCTrace trace) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext().getCurrentTransactionContext();
        String syncMode = txContext.getSyncReplyMode();
        boolean receiptRequired = txContext.isReceiptAckRequired();
        String hiberId = txContext.getHibernationID();
        // Expiry starts as the context's hibernation timeout. Only the final branch, for
        // responseOnly or any other mode, keeps that value unchanged.
        long expiry = txContext.getHibernationTimeout();
        EBXMLOperationInfo opInfo = txContext.getOperationInfo();
        // The message context is prepared before any branch runs, even if a later step throws.
        service.getMessageContext().prepareToHybernate();
        try {
            if("none".equals(syncMode)) {
                    // Only this branch hibernates the message itself for the request action's
                    // persist duration. The returned ID, the request action's retry maximum and
                    // its ack wait in milliseconds become the hibernation parameters. Files are
                    // cleaned with false here and with true in every other branch.
                    if(txContext.isAckRequested()) {
                            String mhID = EBXMLHibernation.hibernateMessage(hiberId, opInfo.getRequestAction().getPersistDuration()*60*1000,
                                            service.getMessageContext(), trace);
                            txContext.hibernateParam(mhID, opInfo.getRequestAction().getMaxNumRet(),
                                            2, opInfo.getRequestAction().getTimeToWaitAck()*60*1000, false);
                            // Unlike the receipt and plain branches, this expiry is not reduced by
                            // the time elapsed since the transaction timestamp.
                            expiry = txContext.getTimeToWait();
                            ( (EBXMLOBMSHService)service).cleanupFiles(false);
                    }else if(receiptRequired) {
                    		((EBXMLOBMSHService)service).cleanupFiles(true);
                            txContext.hibernateParam(null, 0, 4, 
                                                    opInfo.getRequestAction().getTimeToWaitReceipt()*60*1000, false);
                            expiry = txContext.getTimeToWait();
                            // Adding timestamp minus now shortens the wait by the time already
                            // spent. With a 600,000 ms wait and a timestamp 5,000 ms in the past,
                            // expiry becomes 595,000 ms.
                            expiry += (txContext.getTimeStamp() - System.currentTimeMillis());
                    }else {
                    		((EBXMLOBMSHService)service).cleanupFiles(true);
                            // Without ack or receipt, a notify waits for its persist duration with
                            // 65536, while a request-response waits for its time to perform with
                            // 16.
                            if(opInfo.isNotify()) {                                    
                                    	txContext.hibernateParam(null, 0, 65536,  
                                                    opInfo.getRequestAction().getPersistDuration()*60*1000, 
                                                    false);
                            }else {
                                    txContext.hibernateParam(null, 0, 16, 
                                                    opInfo.getRequestAction().getTimeToPerform()*60*1000, false);
                            }
											expiry = txContext.getTimeToWait();
											expiry += (txContext.getTimeStamp() - System.currentTimeMillis());
                    }
                    // All three none sub-branches hibernate the transaction with the expiry
                    // computed in that sub-branch.
                    EBXMLHibernation.hibernateTransaction(hiberId, expiry, txContext, trace);
            }else if("mshSignalsOnly".equals(syncMode)) {
            		((EBXMLOBMSHService)service).cleanupFiles(true);
                    // mshSignalsOnly mirrors the none branch without the message hibernation,
                    // because any ack comes back on the synchronous reply.
                    if(receiptRequired) {
                            txContext.hibernateParam(null, 0, 4,
                                                    opInfo.getRequestAction().getTimeToWaitReceipt()*60*1000, false);
                            expiry = txContext.getTimeToWait();
                            expiry += (txContext.getTimeStamp() - System.currentTimeMillis());
                    }else {
                            if(opInfo.isNotify()) {                                    
                            		txContext.hibernateParam(null, 0, 65536,  
                                                    opInfo.getRequestAction().getPersistDuration()*60*1000, false);
                            }else {
                                    txContext.hibernateParam(null, 0, 16, 
                                                    opInfo.getRequestAction().getTimeToPerform()*60*1000, false);
                            }
							 expiry = txContext.getTimeToWait();
							 expiry += (txContext.getTimeStamp() - System.currentTimeMillis());
                    }
                    EBXMLHibernation.hibernateTransaction(hiberId, expiry, txContext, trace);
            }else {
            	((EBXMLOBMSHService)service).cleanupFiles(true);
                // In this branch expiry stays the getHibernationTimeout value read above, not the
                // persist duration passed to hibernateParam.
                txContext.hibernateParam(null, 0, 65536, 
                                        opInfo.getRequestAction().getPersistDuration()*60*1000, false)	;
                EBXMLHibernation.hibernateTransaction(hiberId, expiry, txContext, trace);
            }
    
        } catch (B2BException e) {
            // Hibernation failures are traced and audited as a PACKAGED_REQUEST error with
            // EBXML-173701, then swallowed. The cast requires the service to be an
            // EBXMLOBMSHService.
            trace.error("Error hibernating outbound message. " + e.getMessage());
            String state = "PACKAGED_REQUEST";
			String[] params = new String[1];
			params[0] = e.getMessage();
            String errorCode = EBXMLUtil.getErrorCode("EBXML-173701");
			String errorMsg = EBXMLUtil.getErrorDescription("EBXML-173701",params);
			((EBXMLOBMSHService)service).ebXMLAuditLogForError(state,errorCode,errorMsg,null,trace);
        }
	}
	
	/**
     * Default implementation for handling synchronous reply in MSH. The default implementation
     * sends the request to the initiator business process.
     * @param syncReply - the SyncReply object of the response
     * @param service - the session bean
     * @param obmsh - the OMSH execution method
     * @param execStateID - the node id
     * @param prevHints
     * @param trace
     * @return the execution hints for the next state
     */
	@Override
	public int handleSyncReplyInMsh(EBXMLSyncReplyContext syncReply, EBXMLPFOBMSH service, EBXMLOBMSH obmsh, String execStateID,
            int prevHints, BCTrace trace) 
	{
		// Returns 64 on every branch that answers the initiator. Returns the validation hint when
		// a reply is accepted and the exchange continues, and 8 when no branch applies.
		int hints = 8;
		EBXMLTransactionContext txContext = (EBXMLTransactionContext)service.getMessageContext().getCurrentTransactionContext();
		boolean ackRequested = txContext.isAckRequested();
		String syncMode = txContext.getSyncReplyMode();
		EBXMLOperationInfo opInfo = txContext.getOperationInfo();
		MessageData msgData = null;
		// msgData is taken from the service's current sync reply when one exists, otherwise null,
		// and is attached to each audit entry below.
		if(service.getSyncReply() != null){
            msgData= service.getSyncReply().getReplyMsg();
        }
		String status;
		String description;
		// A missing reply is expected for a notify when neither an ack nor a receipt is requested.
		// The initiator is answered at once, and unlike the other ending branches, hibernation is
		// not removed here.
		if(syncReply == null && opInfo.isNotify()&& !txContext.isRequestAckRequested() && !opInfo.getRequestAction().isReceiptAckRequested()) { 
			service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);    
           	return 64;
        } else if(syncReply != null && syncReply.getMessageType() == 5) { 
            status = "PENDING" ;
			description = "Received SoapFault from TP";
            service.toDoAuditLog("ERROR_FROM_TP", status, description, syncReply,  msgData,trace);    
			service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);
            txContext.removeHibernation(trace);
           	return 64;
		}else if(syncReply != null && syncReply.getMessageType() == 4) { 
        	status = "PENDING" ;
			description = "Received ErrorList from TP";
        	service.toDoAuditLog("ERROR_FROM_TP", status, description, syncReply,  msgData,trace);    
       	    service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);
       	    txContext.removeHibernation(trace);
			return 64;
		}else if(ackRequested && "mshSignalsOnly".equals(syncMode)) {
            if(syncReply == null){
                service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);
                txContext.removeHibernation(trace);
                return 64;
            }else if(syncReply.getMessageType() == 1) {
		    	// Status hint 2 is set before validation with the value 2, then the reply is
		    	// audited as ACK_FROM_TP and sent as a BO advisory.
		    	txContext.setStatusHint(2);
		        hints = obmsh.validateMessage(syncReply, 2, execStateID, prevHints, trace);
                status = "PENDING";
                description = EBXMLUtil.getLogDescription("EBXML-170189",null);
            	service.toDoAuditLog("ACK_FROM_TP", status, description, syncReply,  msgData,trace);
                service.sendBoAdvisory(syncReply, execStateID, prevHints, trace);
                // A notify without a receipt request has nothing more to wait for after the ack,
                // so the initiator is answered and 64 returned. Hibernation is not removed here.
                if(opInfo.isNotify() && !opInfo.getRequestAction().isReceiptAckRequested()) {	
                    	service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);
                    	return 64;
                  }
                return hints;
                } else if(syncReply.getMessageType() == 6) {
                        service.sendBoAdvisory(syncReply, execStateID, prevHints, trace);
                        service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);
                        txContext.removeHibernation(trace);
                        return 64;
                } else {
                        service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);
                        txContext.removeHibernation(trace);
                        return 64;
                }
        }else if("responseOnly".equals(syncMode)) {
            if (syncReply == null) {
                service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);
                txContext.removeHibernation(trace);
                return 64;
            } else if (syncReply.getMessageType() ==
                       3) {
                // The response is validated with 16 and advised to BO only when an ack was
                // requested. It is audited as RESPONSE_FROM_TP, and status hint 16 then overwrites
                // the 2 set for the ack.
                hints = obmsh.validateMessage(syncReply, 16,
                                              execStateID,
                                              prevHints, trace);
                if (ackRequested) {
                    service.sendBoAdvisory(syncReply,
                                           execStateID,
                                           prevHints,
                                           trace);
                    txContext.setStatusHint(2);
                }
                status = "PENDING";
                description = "Received Response from TP";
                service.toDoAuditLog("RESPONSE_FROM_TP", status,
                                     description, syncReply,  msgData,trace);                                
                txContext.setStatusHint(16);
                return hints;
            } else if (syncReply.getMessageType() ==
                       6) {
				// Type 6 is validated, advised and audited as EXCEPTION_FROM_TP, then falls
				// through to end the exchange. Its validation hint is not returned.
				hints = obmsh.validateMessage(syncReply, 16,
                                              execStateID,
                                              prevHints, trace);
                status = "PENDING";
                description = "Received Exception from TP";
                service.sendBoAdvisory(syncReply, execStateID, prevHints, trace);
                service.toDoAuditLog("EXCEPTION_FROM_TP", status,
                                     description, syncReply,  msgData,trace);                
            }
            service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);
                    txContext.removeHibernation(trace);
                    return 64;
        }
		// Reached for sync mode none, or mshSignalsOnly without an ack request, when the reply was
		// not an error or the silent notify case. Hibernation is left in place.
		return 8;
	}

	/**
	 * Works only in responseOnly mode: inbound document validation, when configured, followed by
	 * forwarding to PP as INITIATOR.RESPONSE. Returns 64 on every path and discards the PP hint.
	 */
	@Override
	public int handleSyncReplyInBmh(EBXMLPFOBBMH service, String execStateID, int prevHints,BCTrace trace) {
		    EBXMLTransactionContext txContext =
                            (EBXMLTransactionContext) service.getMessageContext().getCurrentTransactionContext();
                            int hints = 64;
                    if("responseOnly".
                            equals(txContext.getSyncReplyMode())) {
                            try {
                                                if (txContext.getOperationInfo().
                                                                isDocValidationInbound())
                                                             	service.validateResponsePayload(16,
                                                                                                 execStateID,
                                                                                                 prevHints, trace);
                            }catch(ReceiptException ex) {
                                // A ReceiptException stops processing of the request and sets
                                // message type 6 on the outbound context. A receipt-exception
                                // message built from the sync reply context is then sent back to
                                // the MSH, and the response is not forwarded to PP.
                                EBXMLOBMsgContext messageContext = (EBXMLOBMsgContext) service.getMessageContext();
                                txContext.setProcessRequest(false);
                                messageContext.setMsgType(6); 
                                 try {
                                     // Route the receipt exception back to the MSH
                                     InterCompCommunicator.sSimulateBMHToMSHMessage(new EBXMLOBMsgContext(messageContext,
                                                                                                           createReceiptException(((EBXMLOBBMHService)service).getEBXMLSyncReplyContext(), trace)));
                                         
                                 } catch (InterComponentException e) {
                                         // A failed BMH-to-MSH send is only traced, and 64 is
                                         // still returned.
                                         trace.error(e);
                                 }
                                 return 64;                            
                            }

                            service.sendBoMsgToPP("INITIATOR.RESPONSE", execStateID,
                                                                               prevHints,trace);
                    }

			return hints;
	
	}
	
	 /**
	  * Answers a ping with a pong, or a status request with a status response, each sent from BMH
	  * to MSH. Returns true for those two cases even when sending fails, and false otherwise, so
	  * the caller goes on to hibernate and forward the request.
	  */
	 private boolean handleInternalService(EBXMLPFIBBMH service, String execStateID, int prevHints, BCTrace trace) {
         EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext().getCurrentTransactionContext();
         if (txContext.isPing()) {
                 try {
                         // The process-request flag is cleared before the send, so it stays
                         // cleared even when the send throws.
                         txContext.setProcessRequest(false);
                         // Answer the ping request with a pong
                         InterCompCommunicator.sSimulateBMHToMSHMessage(new EBXMLOBMsgContext(((EBXMLIBBMHService)service).createPong(execStateID, prevHints, trace),
                                 (IBMessageContext)service.getMessageContext()));
                 } catch (InterComponentException e) {
                         trace.error(e);
                 }
                 return true;
         } else if (txContext.isStatusRequest()) {
                 try {
                         txContext.setProcessRequest(false);
                         // Answer the status request with a status response
                         InterCompCommunicator.sSimulateBMHToMSHMessage(new EBXMLOBMsgContext(((EBXMLIBBMHService)service).createStatusResponse(execStateID, prevHints, trace),
                                 (IBMessageContext)service.getMessageContext()));
                 } catch (InterComponentException e) {
                         trace.error(e);
                 }
                 return true;
         }
         return false;
 }
 
	 /**
     * Creates an exception message to be sent back to the initiator, 
     * when the processing of sync reply is erroneous.
     * Used to create an exception when bad reply is received for SYNC exchange
     * @param messageContext The message context.
     * @param trace The trace object
     */
    protected MessageData createReceiptException(MessageContext messageContext, BCTrace trace) {
            // The transaction's status is set to 2097152 and a new RFC 2822 message ID becomes its
            // hibernation ID before the message is built. These changes stay in place even when
            // building fails.
            MessageData md = new MessageData();
            EBXMLTransactionContext trContext = (EBXMLTransactionContext) messageContext.getCurrentTransactionContext();
            trContext.setCurrentStatus(2097152);
            trContext.setHibernationID(BCMimeMessage.getRFC2822MsgID());
            AbstractMessage message = null;
            try {        
                    // A build failure is traced and null is returned instead of a MessageData.
                    message =EBXMLMessageFactory.createRecieptException(messageContext);    
            }catch (EBXMLBuildException e) {
                    trace.error(e);
                    return null;
            }
            // The result carries the exception as a text/xml message with the subject Exception.
            md.setMessage(message);
            md.setContentType("text/xml");
            md.setSubject("Exception");        
            return md;
    }
}
