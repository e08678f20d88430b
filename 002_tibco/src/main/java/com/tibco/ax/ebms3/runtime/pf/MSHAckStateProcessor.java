/*
 * Drives the MSH acknowledgement step of an ebMS3 transaction; every hook casts the current
 * transaction context out of the service's message context and branches on whether the host
 * initiated it and whether a request is being processed. On the inbound side, handleAsyncMsgInMsh
 * rejects duplicate, unexpected or stale acks by throwing and then stores the next status hint.
 * Also inbound, createSyncMshReply clears a pulled message and answers 204, and
 * hibernateOnReceivingMsg re-hibernates or removes the transaction with a recomputed timeout. On
 * the outbound side, packageMessage packages the ack, refreshes the duplicate-detection entry and
 * audits it. A pull transaction is either of operation type "pullTransaction" or a two-way
 * push-and-pull in push/pull state 4.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageValidationError;
import com.tibco.ax.ebms3.hibernate.EBMS3Hibernation;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3DupDetectAccessImpl;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.BANotFoundException;
import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.ebms3.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBBMHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMSHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgReplyContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.ebms3.runtime.pullmsgsfws.PullSFMessageAccess;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

import java.util.Timer;

/**
 * Overrides the adapter's hooks for the acknowledgement state; startPullingPeriod is the one
 * helper, used when an ack arrives for a push-and-pull in state 1.
 */
public class MSHAckStateProcessor extends EBMS3StateProcessorAdapter {

	private static final long serialVersionUID = -7633627029200126021L;

	/**
	 * This method will handle MSHAck message in case of async case and update
	 * the status Hints.
	 * 
	 * @param mshsvc
	 * @param mshimpl
	 * @param currState
	 * @param contHints
	 * @param tracer
	 * @return status hint
	 */
	@Override
	public int handleAsyncMsgInMsh(
			EBMS3IBMSHService mshsvc,
			EBMS3IBMSH mshimpl, 
			String currState, 
			int contHints, 
			BCTrace tracer) {
		// Returned on every path that passes validation; the only other result is the early 64
		// when the context has no operation info.
		int retStatus = 8;
		EBMS3IBMsgContext msgContext = (EBMS3IBMsgContext) mshsvc.getMessageContext();
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) msgContext.getCurrentTransactionContext();
		boolean hostInitiated = trContext.isHostInitiated();
		boolean request = trContext.isProcessRequest();
		// Since && binds tighter than ||, the state-4 test applies only to the push-and-pull term;
		// the null check keeps the later calls from dereferencing a missing operation info.
		boolean pullTransaction = trContext.getOperationInfo() != null &&
								  (trContext.getOperationInfo().getOperationType().equals ("pullTransaction")	||
		 						  trContext.getOperationInfo().isTwoWayPushAndPull ()  && trContext.getPushPullState () == 4);

		// update advisory if needed
		mshsvc.sendAdvisoryToPP(currState, contHints, tracer);

		String sType = trContext.getSyncReplyMode();
		// Without operation info none of the checks below can run, so the duplicate entry is
		// dropped and 64 is returned without touching the status hint.
		if(trContext.getOperationInfo() == null) {
			trContext.removeDuptransactionEntry(tracer);
			return 64;
		}
		
		// the MSHAck is a duplicate
		if (msgContext.isDuplicated() && trContext.isDupElimination()) {
			throw new StaleOrInvalidMsgException("duplicate MSH ack");
		}
		else if (!pullTransaction && "response".equals(sType)) {
			throw new StaleOrInvalidMsgException("invalid MSH ack");
		}
		// receive MSHAck when not request receipt
		else if (!pullTransaction && !trContext.isAckRequested()) {
			throw new StaleOrInvalidMsgException("invalid MSH ack");
		}
		// receive MSHAck when not request Response receipt
		else if (!pullTransaction && !trContext.isResponseAckRequested()
				&& (!hostInitiated && request || hostInitiated && !request)) {
			throw new StaleOrInvalidMsgException("invalid MSH ack");
		}

		// new status to set
		int retval = 2;
		if (trContext.isNeedASyncExceptionMshAck()) {
			retval = 8388608;
		}
		else if (hostInitiated && request) {
			retval = 2;
		}
		else if (hostInitiated && !request) {
			retval = 2;
		}
		else if (!hostInitiated && request) {
			retval = 2;
		}
		else if (!hostInitiated && !request) {
			retval = 8192;
		}

		// come back from a previous status, ignore this message
		if (!pullTransaction && trContext.isAfterStatusHint(retval)) {
			throw new StaleOrInvalidMsgException("stale MSH ack");
		}
		else if (trContext.getOperationInfo().isTwoWayPushAndPull ()  && trContext.getPushPullState () == 1 ) {
			startPullingPeriod (trContext, tracer);
		}
		// Stored only after every check has passed.
		trContext.setStatusHint(retval);
		return retStatus;
	}

	/*
	 * Removes the pulled message if any, checks the MIC value and replies
	 * with "204 No Content".
	 */
	@Override
	public int createSyncMshReply(
			EBMS3IBMSHService mshsvc,
			IBMSH mshimpl, 
			String currState, 
			int contHints, 
			BCTrace tracer) {
		int retStatus = 2;
		// A null ID means nothing was pulled, so removal is skipped and the method goes straight
		// to the MIC check.
		String stepId = ((EBMS3IBMsgContext)mshsvc.getMessageContext()).getPullMsgSFTransID();
		
		if(stepId != null){
			EBMS3TransactionContext trContext = (EBMS3TransactionContext) mshsvc.getMessageContext().getCurrentTransactionContext();
			// Same pull test as in handleAsyncMsgInMsh, but operation info is dereferenced here
			// without a null check.
			boolean pullTransaction = trContext.getOperationInfo().getOperationType().equals ("pullTransaction")	||
			 						  trContext.getOperationInfo().isTwoWayPushAndPull ()  && trContext.getPushPullState () == 4;
			if(pullTransaction) {
				try{
					ISFMessageAccess sfpmsgAccess = PullSFMessageAccess.getInstance();
					PullSFMessageAccess pullSFMsgAccess = (PullSFMessageAccess)sfpmsgAccess;
					// The stored pulled message is removed first, then the hibernation, and then
					// the hibernation ID is cleared so that later steps see none.
					pullSFMsgAccess.removeMessage(stepId);
					trContext.removeHibernation(tracer);
					trContext.setIbMsgHiberID(null);
				}
				catch(B2BException be) {
					// A failed removal is printed and raised as a runtime error, so no 204 reply
					// is sent.
					be.printStackTrace();
					String errorMsg = be.getMessage() ;
					// Error code and description are looked up by key, with the underlying
					// exception's message passed as the description argument.
					String errorCode = EBMS3Util.getErrorCode ("EBMS3-173701");
					errorMsg = EBMS3Util.getErrorDescription ("EBMS3-173701", 
																new String[] {errorMsg});
					throw new EBMS3RuntimeException(errorCode, errorMsg, be);
				}
			}
		}
		
		try {
			// On a MIC failure an ebMS InvalidReceipt error pointing at the referenced message is
			// added to the inbound message, and BANotFoundException is thrown, so no sync reply is
			// set.
			checkMicValue ();
		}
		catch (B2BException exce) {
			// new runtime error
			EBMS3InboundMsgInterface inbmsg = (EBMS3InboundMsgInterface) mshsvc.getMessageContext();
			String errorDesc = "errorMsg:InvalidReceipt" ;
			String errorCode = EBMS3Util.getErrorCode ("EBMS3-173125");
			errorDesc = EBMS3Util.getErrorDescription ("EBMS3-173125", 
														new String[] {errorDesc});
			EBMS3MessageValidationError runtimeError = 
				new EBMS3MessageValidationError("EBMS:0302",
												"InvalidReceipt",
												"failure",
												"Communication");
			runtimeError.setOrigin("ebMS");
			runtimeError.setRefToMessageInError (inbmsg.getRefToMessageID ());
			runtimeError.setDescription (errorDesc);
			runtimeError.setErrorDetail (errorDesc);
			inbmsg.addRuntimeError (runtimeError);
			throw new BANotFoundException (errorCode, errorDesc);
		}
		// Reached only when both the pull cleanup and the MIC check succeeded; the empty 204 reply
		// is stored on the service and 2 is returned.
		SyncReply	syncReply = HandlerUtil.sCreateHTTPSyncReply (mshsvc.getMessageContext(),
					"204",
					"No Content");
		mshsvc.setSyncReply (syncReply);
		return retStatus;
	}

	/**
	 * Hook for checking the MIC value of the receipt; checks nothing here.
	 * 
	 * @throws B2BException
	 */
	public void checkMicValue() throws B2BException {
	}
	
	/**
	 * Hibernates with the persist duration for notifications, else with the
	 * time to perform.
	 * 
	 * @param bmhsvc
	 * @param currState
	 * @param contHints
	 * @param tracer
	 * @return status hint
	 */
	@Override
	public int handleAsyncMsgInBmh(EBMS3IBBMHService bmhsvc, String currState,	int contHints, BCTrace tracer) {
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) bmhsvc.getMessageContext().getCurrentTransactionContext();

		boolean hostInitiated = trContext.isHostInitiated();
		boolean request = trContext.isProcessRequest();
		// Kept for initiators and for responses; only a responder handling a request reaches
		// sendBoMsgToPP, and an async exception gives 64.
		int retval = 8;

		// exception occurred, kill the transaction
		if (trContext.isNeedASyncExceptionMshAck()) {
			retval = 64;
		}
		else if (!hostInitiated) {
			if (request) {
				long timeout = 0;
				try {
					EBMS3OperationInfo opInfo = trContext.getOperationInfo();
					
					// The time to perform is in minutes, so 5 becomes 5 * 60 * 1000 = 300000 ms
					// before getTimeToWait reads back the wait for the hibernation.
					if (!opInfo.isNotify() 
							&& !trContext.isPing() 
							&& !trContext.isStatusRequest()) {
						trContext.hibernateParam (null, 
							      0, 
							      131072, 
							      opInfo.getResponseAction ().getTimeToPerform() * 60 * 1000,
							      false);
						
						timeout = trContext.getTimeToWait ();								
						
						String hiberId = trContext.getClosure();
						boolean	isPulling =  	opInfo.getOperationType().equals ("pullTransaction")	||
						opInfo.isTwoWayPushAndPull ()  && trContext.getPushPullState () == 4;

						// pull operations are not hibernated here
						if (!isPulling) {
							EBMS3Hibernation.hibernateTransaction(hiberId, timeout, trContext, tracer);
						}
					}
					else {	// notify, ping or status request
						// A ping or status request is not hibernated at all and falls straight
						// through to sendBoMsgToPP.
						if(opInfo.isNotify()) {
							trContext.hibernateParam (null, 
								      	0, 
								      	65536, 
								      	opInfo.getRequestAction ().getPersistDuration() * 60 * 1000,
								      	false);
							long nbMilliSec = trContext.getTimeToWait ();
						
							String hibernationId = trContext.getClosure();

							// only responder initiates this part
							bmhsvc.getMessageContext().prepareToHybernate();
							
							EBMS3Hibernation.hibernateTransaction(hibernationId, nbMilliSec, trContext, tracer);
						}
					}
					
					// The result of forwarding the request becomes the method's return value.
					retval = bmhsvc.sendBoMsgToPP("RESPONDER.REQUEST", 
							currState, contHints, tracer);
				} catch (B2BException ex) {
					// On failure the assignment above never happened, so after the audit entry the
					// method still returns 8.
					String auditState = "REQUEST_SENT_TO_PP";
					String errorMsg = ex.getMessage() ;
					String errorCode = EBMS3Util.getErrorCode ("EBMS3-173701");
					errorMsg = EBMS3Util.getErrorDescription ("EBMS3-173701", 
																new String[] {errorMsg});
					bmhsvc.ebXMLAuditLogForError(auditState, errorCode, errorMsg, tracer);
					
					return retval;
				}
			}
		}

		return retval;
	}

	/**
	 * Packages the MSH acknowledgement, updates the duplicate detection entry
	 * and writes the audit log.
	 */
	@Override
	public int packageMessage(
			EBMS3OBMSHService mshsvc,
			EBMS3OBMSH mshimpl, 
			String currState, 
			int contHints, 
			BCTrace tracer) throws Exception {

		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mshsvc.getMessageContext().getCurrentTransactionContext();

		boolean hostInitiated = trContext.isHostInitiated();
		boolean request = trContext.isProcessRequest();

		int retVal = 8;
		boolean updateDuptable = false;

		// in case of errorMessage(generated by Framework)
		if (trContext.getOperationInfo().getIOperationInfo() == null) {
			String consoleOperationId = mshsvc.getMessageContext().getOperationID();
			IParticipant fromPart = mshsvc.getMessageContext().getFromParticipant();
			IParticipant toPart = mshsvc.getMessageContext().getToParticipant();
			EBMS3OperationInfo errorOpInfo = new EBMS3OperationInfo(
					fromPart,
					toPart,
					consoleOperationId,
					0,
					true);

			IOperationInfo iOpInfo = (errorOpInfo == null) ? null : errorOpInfo.getIOperationInfo();
			trContext.getOperationInfo().getRequestAction().setOperationInfo(iOpInfo);
			
			mshsvc.getMessageContext().getBusinessMsg().getMessage().setSubject("MshAck");
		}
		
		// The duplicate table is updated only when the payload of the business message is an
		// AbstractMessage.
		if (mshsvc.getMessageContext().getBusinessMsg().getMessage().getMessage () instanceof AbstractMessage) {
			updateDuptable = true;
		}

		// 512 is passed only for a responder handling a request; the other three flag combinations
		// all pass 32.
		if (hostInitiated && request) {
			// send the Ack
			retVal = mshimpl.packageMessage(
					32, currState,
					contHints, tracer);
		}
		else if (!hostInitiated && request) {
			// send the Response
			retVal = mshimpl.packageMessage(
					512, currState,
					contHints, tracer);
		}
		else if (!hostInitiated && !request) {
			// send the Ack
			retVal = mshimpl.packageMessage(
					32, currState,
					contHints, tracer);
		}
		else {
			retVal = mshimpl.packageMessage(
					32, currState,
					contHints, tracer);
		}
		
		if (updateDuptable) {
			// take the message id from the inbound context
			String msgID = null;
			// The message ID is taken only from the inbound side of a reply context; otherwise
			// null is passed to the update.
			if (mshsvc.getMessageContext () instanceof EBMS3IBMsgReplyContext ) {
				msgID = ((EBMS3IBMsgContext)(((EBMS3IBMsgReplyContext)mshsvc.getMessageContext ()).getInboundContext ())).getCurrentMessageID ();
			}
			MessageData asyncAck = mshsvc.getMessageContext().getBusinessMsg().getMessage();
			if (asyncAck != null) {
				EBMS3DupDetectAccessImpl dupimpl = EBMS3DupDetectAccessImpl.getInstance();
				// Only an existing duplicate entry is updated; none is created here.
				if (trContext.getLastDuptransactionEntry() != null) {
					// update the duplicate database to enable to the further duplicate detection
					dupimpl.update(trContext.getAuditContext(), 
							trContext.getLastDuptransactionEntry(),
							asyncAck, msgID, tracer);
				}
			}
		}
		// A 64 result skips both audit entries; otherwise the receipt is logged as PENDING, or as
		// ERROR when the error flag is set.
		if(retVal != 64){
			String auditState = "PACKAGED_RECEIPT";
			String auditStatus = "PENDING";
			String auditInfo = "Message packaged";
			if(trContext.isErrorOccur()){
				auditStatus = "ERROR";
			}
			mshsvc.toDoAuditLog(auditState, auditStatus, auditInfo, null, mshsvc.getMessageContext().getBusinessMsg().getMessage(), tracer);
			
			// Add audit log for mshack signature/encryption 
			securityReceiptAuditLog(mshsvc, tracer);
		}

		return retVal;
	}

	/**
	 * The method is to add Audit log for Security MshReceipt when type of
	 * receipt (Sync or Async ) is known.
	 * 
	 * @param mshsvc
	 * @param tracer
	 */
	private void securityReceiptAuditLog(EBMS3OBMSHService mshsvc, BCTrace tracer) {
		MessageContext mContext = mshsvc.getMessageContext();
		EBMS3IBMsgReplyContext inboundMsgContext = null;
		boolean signature = false;
		boolean encryption = false;
		// For a sync receipt both flags come from the reply context. For an async receipt, signing
		// follows the response action's NR receipt setting. Any other context type leaves both
		// flags false and logs nothing.
		if (mContext instanceof EBMS3IBMsgReplyContext) {
			// case synchronous MshReceipt
			inboundMsgContext = (EBMS3IBMsgReplyContext) mContext;
			signature = inboundMsgContext.isSigned();
			encryption = inboundMsgContext.isEncrypted();
		}
		else if (mContext instanceof EBMS3OBMsgContext) {
			// case Asynchronous MshReceipt
			EBMS3OBMsgContext obrInboundMsgContext = (EBMS3OBMsgContext) mContext;
			EBMS3TransactionContext trContext = (EBMS3TransactionContext) obrInboundMsgContext.getCurrentTransactionContext();
			signature = trContext.getResponseAction().getRequireNrMshReceipt();
			encryption = obrInboundMsgContext.isEncrypted();
		}
		// "N/A" marks that no flag is set; each combination of signature and encryption selects
		// its own log description key, and an audit entry is written only when one was chosen.
		String logData = "N/A";
		if (signature && encryption) {				
			logData = EBMS3Util.getLogDescription(
					"EBMS3-170217",
					null);
		}
		else if (signature) {
			logData = EBMS3Util.getLogDescription(
					"EBMS3-170218",
					null);
		}
		else if (encryption) {
			logData = EBMS3Util.getLogDescription(
					"EBMS3-170219",
					null);
		}
		if (!logData.equals("N/A")) {
			EBMS3Util.auditLog(mContext, "SECURITY_RECEIPT", "PENDING",
					logData, null, null, null, "", true, 
					tracer);
		}
	}

	/**
	 * Here, the inbound message context has to be hibernated again. If there is
	 * message data to be hibernated, then asychronous message has to be added
	 * to database.
	 */
	@Override
	public int hibernateOnReceivingMsg(
			EBMS3IBMSHService mshsvc,
			String currState, 
			int contHints, 
			BCTrace tracer) {
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)mshsvc.getMessageContext().getCurrentTransactionContext();
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		// A responder in a pull transaction returns at once, with nothing deleted, re-hibernated
		// or removed.
		if (!trContext.isHostInitiated () && "pullTransaction".equals (opInfo.getOperationType ())) {
			return 8;
		}

		int retval = 8;
		boolean hostInitiated = trContext.isHostInitiated();
		boolean request = trContext.isProcessRequest();
		String hiberId = trContext.getHibernationID();
		long timeout = trContext.getHibernationTimeout();
		// Called before any branch, so the context is prepared even when the hibernation is later
		// removed rather than updated.
		mshsvc.getMessageContext().prepareToHybernate();
		// Deletion applies only to a responder that is not in a two-way push-and-pull.
		boolean needDelete = !hostInitiated
				&& !trContext.getOperationInfo().isTwoWayPushAndPull();

		// Delete the associated request message hibernation ID in database and
		// set this message hiberation ID to Null.
		// Set the status to the stop status hint
		//
		if (needDelete && trContext.getMessageHibernationID() != null) {
			try {
				EBMS3Hibernation.deleteHibernationAndCleanup(
						trContext.getMessageHibernationID(), tracer);
				trContext.setMessageHibernationID(null);

				trContext.setStatusHint(trContext.getStopStatusHint());

			} 
			catch (B2BException e) {
				mshsvc.setCurrentAuditState("RECEIPT_FROM_TP");
				String errorMsg = e.getMessage() ;
				String errorCode = EBMS3Util.getErrorCode ("EBMS3-173701");
				errorMsg = EBMS3Util.getErrorDescription ("EBMS3-173701", 
																new String[] {errorMsg});
				// A failed deletion sets the audit state to "RECEIPT_FROM_TP" and is raised as a
				// runtime error, so no re-hibernation happens.
				throw new EBMS3RuntimeException(errorCode, errorMsg, e);
			}
			trContext.setMessageHibernationID(null);
		}

		// Each branch sets a status hint and a duration in minutes, then turns the full wait into
		// the remaining one. For example, a 600000 ms wait stamped 2000 ms ago gives 600000 +
		// (-2000) = 598000 ms.
		if (trContext.isNeedASyncExceptionMshAck()) {
			// exception occurred, hibernate with the persist duration
			trContext.setStatusHint(8388608);
			trContext.hibernateParam(
					null,
					0,
					65536,
					trContext.getCurrentAction().getPersistDuration() * 60 * 1000,
					false);
			timeout = trContext.getTimeToWait();
			timeout += trContext.getTimeStamp() - System.currentTimeMillis();
		}
		
		else if (hostInitiated) {
			if (request) {
				trContext.setStatusHint(2);
				// An initiator's request waits for the business receipt when a response ack is
				// requested. Otherwise a notify waits for the persist duration, and anything else
				// waits for the time to perform.
				if (trContext.isResponseAckRequested()) {
					trContext.hibernateParam(null, 0, 2,
							trContext.getCurrentAction().getTimeToWaitBizReceipt() * 60 * 1000,
							false);
				}
				else if (opInfo.isNotify()) {
					trContext.hibernateParam(
							null,
							0,
							65536,
							trContext.getCurrentAction().getPersistDuration() * 60 * 1000,
							false);
				}
				else {	// wait by the TimeToPerformMin
					trContext.hibernateParam(null, 0, 16,
							trContext.getCurrentAction().getTimeToPerform() * 60 * 1000,
							false);
				}
				timeout = trContext.getTimeToWait();
				timeout += trContext.getTimeStamp() - System.currentTimeMillis();
			}
			else {
				trContext.setStatusHint(8192);
				trContext.hibernateParam(
						null,
						0,
						65536,
						trContext.getCurrentAction().getPersistDuration() * 60 * 1000,
						false);
				timeout = trContext.getTimeToWait();
				timeout += trContext.getTimeStamp() - System.currentTimeMillis();
			}
		}
		else { // not HostInitiated
			if (request) {
				trContext.setStatusHint(8192);
				trContext.hibernateParam(
						null,
						0,
						65536,
						trContext.getCurrentAction().getPersistDuration() * 60 * 1000,
						false);
				timeout = trContext.getTimeToWait();
				timeout += trContext.getTimeStamp() - System.currentTimeMillis();
			}
			else { // response
				trContext.setStatusHint(8192);
				// A responder's response waits for the business receipt under hint value 8192 when
				// a response ack is requested, and for the persist duration otherwise.
				if (trContext.isResponseAckRequested()) {
					trContext.hibernateParam(null, 0, 8192,
							trContext.getCurrentAction().getTimeToWaitBizReceipt() * 60 * 1000,
							false);
				}
				else {
					trContext.hibernateParam(
							null,
							0,
							65536,
							trContext.getCurrentAction().getPersistDuration() * 60 * 1000,
							false);
				}

				timeout = trContext.getTimeToWait();
				timeout += trContext.getTimeStamp() - System.currentTimeMillis();
			}
		}
		try {
			// A two-way transaction keeps its hibernation ID from before the branches but gets the
			// new timeout. Otherwise the hibernation is removed, except for the async ack of a
			// two-way push-and-pull in callback mode.
			if (opInfo.isTwoWayTransaction()) {
				// if two-way then update hibernation with the new timeout
				EBMS3Hibernation.updateHibernation(hiberId, trContext, timeout, tracer);
			}
			else {
				// the tx context is removed unless this is an async mshAck of a two-way push-and-pull operation
				boolean is2wayPushPullAsyncAck =    opInfo.isTwoWayPushAndPull() &&
													trContext.isAckRequested() &&
													"callback".equals (trContext.getSyncReplyMode());
				if (!is2wayPushPullAsyncAck) {
					trContext.removeHibernation(tracer);
				}
			}
		}
		catch (B2BException ex) {
			tracer.error("Error update or remove hibernation. " + ex.getMessage());
			mshsvc.setCurrentAuditState("RECEIPT_FROM_TP");
			String errorMsg = ex.getMessage() ;
			String errorCode = EBMS3Util.getErrorCode ("EBMS3-173701");
			errorMsg = EBMS3Util.getErrorDescription ("EBMS3-173701", 
															new String[] {errorMsg});
			throw new EBMS3RuntimeException(errorCode, errorMsg, ex);

		}

		return retval;
	}

	/**
	 * A synchronous message has been received. So update the transaction state
	 * and return
	 */
	@Override
	public int handleSyncReplyInMsh(
			EBMS3SyncReplyContext syncReply,
			EBMS3OBMSHService mshsvc,
			EBMS3OBMSH mshimpl, 
			String currState, 
			int contHints, 
			BCTrace tracer) {

		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mshsvc.getMessageContext().getCurrentTransactionContext();
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();

		// An initiator returns 64 after handing back the response for a notify without a business
		// receipt or when an error occurred; the error case first drops the duplicate entry. Every
		// other initiator case returns 8.
		if (trContext.isHostInitiated()) {
			// it's either a SyncMshAck (no biz receipt), a notification, or excep returned to send
			if (opInfo.isNotify() && !opInfo.getRequestAction().isBizReceiptRequested()) {
				mshsvc.toDoInitiatorResponse(null, currState, contHints, tracer);
				return 64;
			}
			if(trContext.isErrorOccur()) {
				// delete the dup entry
				trContext.removeDuptransactionEntry(tracer);
				trContext.setErrorOccur(true);
				mshsvc.toDoInitiatorResponse(null, currState, contHints, tracer);
				return 64;
			}
			
		}
		else { // responder
			// A responder handling a response always sends the response ack and returns 64,
			// dropping the duplicate entry first on error; a responder handling a request returns
			// 8.
			if (!trContext.isProcessRequest()) { // response
				if (trContext.isErrorOccur()) {
					// delete the dup entry
					trContext.removeDuptransactionEntry(tracer);
					trContext.setErrorOccur(true);
				}
				mshsvc.toDoResponseAck(null, currState, contHints, tracer);
				return 64;
			}
		}

		return 8;
	}
	
	private void startPullingPeriod (EBMS3TransactionContext trContext, BCTrace tracer) {
		// Cleared before the timer starts so that the pull is seen as open until the task runs.
		trContext.setPullComplete (false);
		// A non-daemon timer thread keeps the JVM alive while the task stays scheduled; the task
		// receives the timer itself.
		Timer pullingTimer = new Timer(false);
		PullingTask schedule = new PullingTask(trContext, pullingTimer, tracer);
		// The interval is in seconds, so 30 becomes 30000 ms, and the task first runs after 30000
		// ms and then every 30000 ms. A non-positive interval makes Timer.schedule throw
		// IllegalArgumentException.
		long interval = trContext.getPullingInterval () * 1000;
		pullingTimer.schedule(schedule, interval, interval);
	}
}
