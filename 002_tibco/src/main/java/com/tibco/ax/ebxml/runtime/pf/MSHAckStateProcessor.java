/*
 * Drives the MSH acknowledgment step of an ebXML transaction for both inbound and outbound state
 * machines. Inbound async acks are checked against the transaction context and rejected as
 * duplicate, invalid or stale. Business messages from the business message handler are forwarded
 * to the private process, sometimes after hibernating the transaction. Outbound acks are packaged
 * and refresh duplicate detection, receipt updates the hibernation record, and sync replies are
 * answered; every method reads the shared EBXMLTransactionContext and branches on host-initiated
 * direction and request/response.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLDupDetectAccessImpl;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.ebxml.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBBMHService;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgReplyContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Holds no fields of its own; each override reads its state from the EBXMLTransactionContext of
 * the service passed in and returns an integer fire hint.
 */
public class MSHAckStateProcessor extends StateProcessorAdapter {
	
	private static final long serialVersionUID = -7633627029200126021L;

	/**
	 * Nothing to set up, because all per-transaction state is fetched from the service on each
	 * call.
	 */
	public MSHAckStateProcessor(){
		
	}
	
	/**
	 * Handle the asynchronous MSH ack
	 */
	@Override
	public int handleAsyncMsgInMsh(EBXMLPFIBMSH service, EBXMLIBMSH ibmsh,
			String execStateID, int fireHints, BCTrace trace)  {
		//Received the MSH ack message asynchronously. 
		int newFireHints = 8;
		EBXMLIBMsgContext msgContext = (EBXMLIBMsgContext)service.getMessageContext() ;
		EBXMLTransactionContext txContext = (EBXMLTransactionContext)msgContext.getCurrentTransactionContext() ;
		boolean direction = txContext.isHostInitiated() ;
		boolean isRequest = txContext.isProcessRequest() ;
		// The advisory goes to the private process before any check below, so it is sent even when
		// the ack is then rejected as duplicate, invalid or stale.
		service.sendAdvisoryToPP( execStateID,  fireHints,  trace) ;
		String syncMode = txContext.getSyncReplyMode() ;
		// Without operation info the duplicate entry is dropped and 64 is returned with no status
		// hint recorded.
		if(txContext.getOperationInfo() == null) {
			//remove dup entry here
			txContext.removeDuptransactionEntry(trace);
			return 64 ;
		}else if(msgContext.isDuplicated()){
			throw new StaleOrInvalidMsgException("duplicate MSH ack") ;
		}else if("responseOnly".equals(txContext.getRequestAction().getSyncMode()) || "mshSignalsOnly".equals(syncMode)) {
			throw new StaleOrInvalidMsgException("invalid MSH ack");
		}else{
			if(!txContext.isAckRequested()){
				throw new StaleOrInvalidMsgException("invalid MSH ack") ;
			}else{
				// When no receipt ack is required, only two combinations pass: host-initiated
				// request, or partner-initiated response; the other two throw.
				if(!txContext.isReceiptAckRequired()){
					if((isRequest && !direction) || (!isRequest && direction) ){
						throw new StaleOrInvalidMsgException("invalid MSH ack") ;
					}
				}
				// Pick the status hint of the acknowledged leg
				int gsHint = 2 ;
				
				// An exception ack takes precedence over direction; a host-initiated request keeps
				// the default 2. Example: host-initiated response gives 128, partner-initiated
				// request gives 2048.
				if(txContext.isNeedASyncExceptionMshAck()){
					gsHint = 8388608;
				}else if(!direction && isRequest){
					gsHint = 2048;
				}else if(!direction && !isRequest){
					gsHint = 8192;
				}else if(direction && !isRequest){
					gsHint = 128;
				}

				// If the transaction is already past this leg's hint the ack is stale; otherwise
				// the hint is recorded so the transaction moves to it.
				if(txContext.isAfterStatusHint(gsHint)){
					throw new StaleOrInvalidMsgException("stale MSH ack") ;
				}else{
					txContext.setStatusHint(gsHint) ;
				}
			}
		}
		
		return newFireHints ;
	}

	@Override
    public int createSyncMshReply(EBXMLPFIBMSH service, IBMSH ibmsh,String execStateID, int fireHints, BCTrace trace) {
        // For HTTP based transports, send 204.
        SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(service.getMessageContext(), "204", "No Content");
        service.setSyncReply(reply);
        return 2;
    }
	
	/**
	 * Handle async msg from BMH
	 */
	@Override
	public int handleAsyncMsgInBmh( EBXMLPFIBBMH service, String execStateID, int fireHints, BCTrace trace) {
	//Received the business message from business message handler asynchronous.
		EBXMLTransactionContext txContext = (EBXMLTransactionContext)service.getMessageContext().getCurrentTransactionContext() ;
		boolean direction = txContext.isHostInitiated() ;
		boolean isRequest = txContext.isProcessRequest() ;
		int newFireHints = 8;
		
	
		// An exception ack is not forwarded to the private process; 64 is returned directly.
		if(txContext.isNeedASyncExceptionMshAck()){
			
			newFireHints = 64;
			int statusHint = 8388608;
		
		}else{
			
			if(direction){
				
				// Host-initiated traffic is forwarded with a null label for requests and
				// "INITIATOR.RESPONSE" for responses, taking the fire hint from the send.
				if(isRequest) {
					int statusHint = 2;
					newFireHints = service.sendBoMsgToPP(null, execStateID, fireHints, trace);
				}else{
					int statusHint = 128;
					newFireHints = service.sendBoMsgToPP("INITIATOR.RESPONSE", execStateID, fireHints, trace);
				}
			}else{
				if(isRequest){
					
					int statusHint = 2048;
					try{
						// Hibernate before sending message to user partner
						EBXMLOperationInfo operation = txContext.getOperationInfo();
						// Ping and status-request transactions skip hibernation but are still
						// forwarded. Other non-notify transactions wait timeToPerform minutes;
						// notify transactions wait persistDuration minutes. Example: timeToPerform
						// 2 gives 2 * 60 * 1000 = 120000 ms.
						if (!operation.isNotify() && !txContext.isPing() && !txContext.isStatusRequest()) {
						
							// Persist transaction to Hibernation
							txContext.hibernateParam(null, 
									0, 
									131072, 
									operation.getResponseAction().getTimeToPerform() * 60 * 1000, 
									false);
							// Order matters: hibernateParam sets the parameters first, then the
							// timeout and closure are read, the message context is prepared, and
							// the transaction is hibernated.
							long timeOut = txContext.getTimeToWait(); 
							String hibId = txContext.getClosure();
							service.getMessageContext().prepareToHybernate();
							EBXMLHibernation.hibernateTransaction(hibId, timeOut, txContext, trace);						
						} else if (operation.isNotify()) {

							// Persist transaction to Hibernation
							txContext.hibernateParam(null, 
									0, 
									65536, 
									operation.getRequestAction().getPersistDuration() * 60 * 1000, 
									false);
							long timeOut = txContext.getTimeToWait(); 
							String hibId = txContext.getClosure();
							service.getMessageContext().prepareToHybernate();
							EBXMLHibernation.hibernateTransaction(hibId, timeOut, txContext, trace);						
						}

						newFireHints = service.sendBoMsgToPP("RESPONDER.REQUEST", execStateID, fireHints, trace);
		           } catch (B2BException e) {
					// Any B2BException in the try is audited with error EBXML-173701 under state
					// REQUEST_SENT_TO_PP, and 64 replaces the fire hint.
					String currState = "REQUEST_SENT_TO_PP";
					String[] params = new String[1];
					params[0] = e.getMessage();
					String errorCode = EBXMLUtil.getErrorCode("EBXML-173701");
					String errorDescription = EBXMLUtil.getErrorDescription("EBXML-173701", params);
					((EBXMLIBBMHService)service).ebXMLAuditLogForError(currState, errorCode, errorDescription, trace);
					newFireHints = 64;

				}
				}else{
					// A partner-initiated response is not forwarded here, so the default 8 is
					// returned.
					int statusHint = 8192;
				}
				
			}
		
	}


		
		return newFireHints ;
	}

	@Override
	public int packageMessage(EBXMLPFOBMSH service,  EBXMLOBMSH eBXMLOBMSHProxy, String execStateID, int fireHints, BCTrace trace)
			 {
				// Packaging the MSH ack message to the tpoutbound
			int newFireHints = 8;

			
			EBXMLTransactionContext txContext = (EBXMLTransactionContext)service.getMessageContext().getCurrentTransactionContext() ;
			boolean direction = txContext.isHostInitiated() ;
			boolean isRequest = txContext.isProcessRequest() ;
			
			boolean doNotCreateDummyMessage = false;
			
			
			// A payload that is an AbstractMessage marks this as a real ack, and only then is the
			// duplicate-detection entry overwritten below.
			if( service.getMessageContext().getBusinessMsg().getMessage().getMessage() instanceof AbstractMessage ) {
				doNotCreateDummyMessage = true;
			}
			
			// The packaging hint depends on the direction and request flags: host request 8,
			// partner request 512, partner response 32768, host response 32.
			if(direction && isRequest){
				newFireHints = eBXMLOBMSHProxy.packageMessage(8, execStateID, fireHints, trace);	
			}else if(!direction && isRequest){
				newFireHints = eBXMLOBMSHProxy.packageMessage(512, execStateID, fireHints, trace);
			}else if(!direction && !isRequest){
				newFireHints = eBXMLOBMSHProxy.packageMessage(32768, execStateID, fireHints, trace);
			}else {
				newFireHints = eBXMLOBMSHProxy.packageMessage(32, execStateID, fireHints, trace);
			}	
			//overwrite mshack DupDetect status
			if(doNotCreateDummyMessage){
				String referencedMessageID = null ;
				// Only an inbound reply context can supply the referenced message ID; otherwise
				// null is passed to the duplicate-detection update.
				if( service.getMessageContext() instanceof EBXMLIBMsgReplyContext ) {
					referencedMessageID = ((EBXMLInboundMsgInterface)((EBXMLIBMsgReplyContext) service.getMessageContext()).getInboundContext()).getCurrentMessageID() ;
				}	
				MessageData syncAck = service.getMessageContext().getBusinessMsg().getMessage();
				if(syncAck != null){
					EBXMLDupDetectAccessImpl dupAix = EBXMLDupDetectAccessImpl.getInstance() ;
					// The update runs only when the transaction already has a duplicate entry;
					// none is created here.
					if(txContext.getLastDuptransactionEntry()!=null){
						dupAix.update(txContext.getAuditContext(), txContext.getLastDuptransactionEntry(), syncAck, referencedMessageID, trace) ;
					}
				}
			}
			
			
			// Packaging that returned 64 is not audited; otherwise the PACKAGED_ACK record is
			// PENDING, or ERROR if the transaction has flagged an error.
			if(newFireHints != 64) {
				String auditInfo = "PENDING";
				String auditrefInfo = "Message packaged";
				if(txContext.isErrorOccur())
					auditInfo = "ERROR";			
				
				service.toDoAuditLog("PACKAGED_ACK", auditInfo, auditrefInfo, 
						null, service.getMessageContext().getBusinessMsg().getMessage(), trace);		
			}


	
			return newFireHints;
	
	}

	@Override
	public int hibernateOnReceivingMsg(EBXMLPFIBMSH service,	String execStateID, int fireHints, BCTrace trace) {
		 
			
		EBXMLTransactionContext txContext = (EBXMLTransactionContext)service.getMessageContext().getCurrentTransactionContext() ;
		int newFireHints = 8;
		boolean direction = txContext.isHostInitiated() ;
		boolean isRequest = txContext.isProcessRequest() ;
		// The hibernation ID and stored timeout are read before the branches; every branch then
		// recomputes the timeout before the update below.
		String hibernationID = txContext.getHibernationID() ;
		long timeOut = txContext.getHibernationTimeout()	;			
		EBXMLOperationInfo operation = txContext.getOperationInfo() ;		
		service.getMessageContext().prepareToHybernate();
		
		// A pending message hibernation is deleted first and the status hint reset to the stop
		// hint; a failure is raised as EBXMLRuntimeException under audit state ACK_FROM_TP.
		if( txContext.getMessageHibernationID() != null) {
			// Drop the pending message hibernation before updating the current one
			try {
				EBXMLHibernation.deleteHibernationAndCleanup(txContext.getMessageHibernationID(), trace) ;
				txContext.setMessageHibernationID(null);
				txContext.setStatusHint( txContext.getStopStatusHint() )	;		
			} catch (B2BException e) {	
				service.setCurrentAuditState("ACK_FROM_TP"); 
				String[] params = new String[1] ;
				params[0] = e.getMessage() ;
				String errorCode = EBXMLUtil.getErrorCode("EBXML-173701") ;
				String errorDescription = EBXMLUtil.getErrorDescription("EBXML-173701", params) ;                    
				throw new EBXMLRuntimeException(errorCode, errorDescription, e) ;
			}
			txContext.setMessageHibernationID(null);
		}
		// Each branch turns the wait into the time left: timeToWait + timestamp - now. Example:
		// 600000 + 1000000 - 1200000 leaves 400000 ms.
		if( txContext.isNeedASyncExceptionMshAck() ) {
			txContext.setStatusHint(8388608);
			txContext.hibernateParam(null, 
					0, 
					65536, 
					txContext.getCurrentAction().getPersistDuration() * 60 * 1000, 
					false);	
			timeOut = txContext.getTimeToWait();
			timeOut = timeOut + txContext.getTimeStamp() - System.currentTimeMillis();
		}else if(direction){
			if(isRequest) {
				txContext.setStatusHint(2);
				// With a receipt ack required, a host request waits timeToWaitReceipt minutes.
				// Otherwise a notify waits persistDuration and any other operation waits
				// timeToPerform.
				if(txContext.isReceiptAckRequired()){
					txContext.hibernateParam(null, 
							0, 
							4, 
							txContext.getCurrentAction().getTimeToWaitReceipt() * 60 * 1000, 
							false);
				}else{
					if(operation.isNotify()){
						txContext.hibernateParam(null, 
								0, 
								65536, 
								txContext.getCurrentAction().getPersistDuration() * 60 * 1000, 
								false);
					}else{	
					txContext.hibernateParam(null, 
						0, 
						16, 
						txContext.getCurrentAction().getTimeToPerform() * 60 * 1000, 
						false);
					}
				}
				
				timeOut = txContext.getTimeToWait();
				timeOut = timeOut + txContext.getTimeStamp() - System.currentTimeMillis();
			}else{
				txContext.setStatusHint(128);
				
					
				// Persist transaction to Hibernation
				txContext.hibernateParam(null, 
						0, 
						65536, 
						txContext.getCurrentAction().getPersistDuration() * 60 * 1000, 
						false);

				timeOut = txContext.getTimeToWait();
				timeOut = timeOut + txContext.getTimeStamp() - System.currentTimeMillis();
			}
			
		}else{
			// A partner-initiated request always keeps the transaction for persistDuration
			// minutes.
			if(isRequest){
				txContext.setStatusHint(2048);
				// Persist transaction to Hibernation
				txContext.hibernateParam(null, 
					0, 
					65536, 
					txContext.getCurrentAction().getPersistDuration() * 60 * 1000, 
					false);
				timeOut = txContext.getTimeToWait();
				timeOut = timeOut + txContext.getTimeStamp() - System.currentTimeMillis();
			}else{
				txContext.setStatusHint(8192);
				// A partner-initiated response waits timeToWaitReceipt minutes if a receipt ack is
				// required, else persistDuration.
				if(txContext.isReceiptAckRequired()){
					txContext.hibernateParam(null, 
							0
							, 16384
							, txContext.getCurrentAction().getTimeToWaitReceipt() * 60 * 1000, 
							false);
				}else{
					txContext.hibernateParam(null, 
							0, 
							65536, 
							txContext.getCurrentAction().getPersistDuration() * 60 * 1000, 
							false);
				}
				timeOut = txContext.getTimeToWait();
				timeOut = timeOut + txContext.getTimeStamp() - System.currentTimeMillis();
			}
			
		}
		try {
			// The stored record is updated in place under the existing hibernation ID; a failure
			// is traced, then raised as EBXMLRuntimeException under audit state ACK_FROM_TP.
			EBXMLHibernation.updateHibernation(hibernationID, txContext, timeOut, trace);	
		} catch (B2BException e) {
			trace.error("Error hibernating outbound message. "+e.getMessage()) ;
			service.setCurrentAuditState("ACK_FROM_TP"); 
			String[] params = new String[1] ;
			params[0] = e.getMessage() ;
			String errorCode = EBXMLUtil.getErrorCode("EBXML-173701") ;
			String errorDescription = EBXMLUtil.getErrorDescription("EBXML-173701", params) ;                    
			throw new EBXMLRuntimeException(errorCode, errorDescription, e) ;
		}
		return newFireHints;	
	}

	
	/**
	* Handles the SyncReply for OBMSH state machine
	*/
	@Override
	public int handleSyncReplyInMsh(EBXMLSyncReplyContext reply, EBXMLPFOBMSH service, EBXMLOBMSH eBXMLOBMSHProxy, String execStateID, int fireHints, BCTrace trace) {
		
		EBXMLTransactionContext txContext = (EBXMLTransactionContext)service.getMessageContext().getCurrentTransactionContext() ;
		EBXMLOperationInfo operation = txContext.getOperationInfo() ;	
		// A host-initiated notify without a requested receipt ack completes at once through the
		// initiator response and returns 64.
		if(txContext.isHostInitiated()){
			if(operation.isNotify() && !operation.getRequestAction().isReceiptAckRequested()){
				service.toDoInitiatorResponse(null, execStateID, fireHints, trace);
				return 64 ;	
			}
			// On error the duplicate entry is removed, the error flag stays set, and the initiator
			// response still runs before returning 64.
			if(txContext.isErrorOccur()){
				txContext.removeDuptransactionEntry(trace);
				txContext.setErrorOccur(true);	
				service.toDoInitiatorResponse(null, execStateID, fireHints, trace);
				return 64 ;	
			}
		}else if(!txContext.isProcessRequest()){
			if(txContext.isErrorOccur()){
				txContext.removeDuptransactionEntry(trace);
				txContext.setErrorOccur(true);	
			}
			service.toDoResponseAck(null, execStateID, fireHints, trace);
			return 64 ;	
		}
		
		return 8;
	}	
}
