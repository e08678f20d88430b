/*
 * Handles error-list messages (type 4) at each step. Inbound, it rejects error lists that match no
 * operation or are duplicates, and it audit-logs the reported errors at the BMH step. It answers
 * synchronously with HTTP 204 and clears hibernated state, also deleting a stored pulled message
 * when the error list refers to one in a pull transaction. Outbound, it packages the error list
 * and flags the transaction when packaging does not return 64. It drops hibernation once a
 * synchronous reply arrives.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.ebms3.hibernate.EBMS3Hibernation;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBBMHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMSHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.ebms3.runtime.pullmsgsfws.PullSFMessageAccess;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

public class ErrorListStateProcessor extends EBMS3StateProcessorAdapter {

    private static final long serialVersionUID = -3232092124758674127L;

    public int handleAsyncMsgInMsh(EBMS3IBMSHService service, EBMS3IBMSH ibmshPublic, String execStateID, int prevHint,
            BCTrace mTrace) {
        int hints = 8;
        // retrieve message context.
        EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) service.getMessageContext();
        EBMS3TransactionContext ibTransactionContext = (EBMS3TransactionContext) ibMsgContext
                .getCurrentTransactionContext();
        // No operation info means the error list matches no known transaction, so its
        // duplicate-transaction entry is removed before the exception rejects it.
        if (ibTransactionContext.getOperationInfo() == null) {
            ibTransactionContext.removeDuptransactionEntry(mTrace);
            throw new StaleOrInvalidMsgException("orphan ErrorList");
        }

        // reject duplicate error lists.
        if (ibMsgContext.isDuplicated()) {
            throw new StaleOrInvalidMsgException("duplicate ErrorList");
        }
        return hints;
    }

    public int handleAsyncMsgInBmh(EBMS3IBBMHService service, String execStateID, int prevHint, BCTrace mTrace) {
        EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) service.getMessageContext();
        // Hint 64 is returned whatever the error list holds; this step only writes the audit
        // entry.
        int hints = 64;
        int status = 0;
        String state_type = "ERROR_FROM_TP";
        String param[] = new String[1];
        // The description parameter is the severity followed by ",First error Code=" and the first
        // error code; when there is no error list it is an empty string.
        if (ibMsgContext.getErrorList() != null) {
            param[0] = ibMsgContext.getErrorList().getSeverity() + ",First error Code="
                    + ibMsgContext.getErrorList().getFirstErrorCode();
        } else {
            param[0] = new String();
        }

        String key_string = EBMS3Util.getErrorCode("EBMS3-173613");
        String description = EBMS3Util.getErrorDescription("EBMS3-173613", param);
        service.ebXMLAuditLogForError(state_type, key_string, description, mTrace);
        return hints;
    }

    public int createSyncMshReply(EBMS3IBMSHService service, IBMSH ibmsh, String execStateID, int prevHints,
            BCTrace mTrace) {
        // An error list gets no business reply: the synchronous answer is an empty HTTP 204 No
        // Content, stored on the service before 2 is returned.
        SyncReply syncReply = HandlerUtil.sCreateHTTPSyncReply(service.getMessageContext(), "204",
                "No Content");
        service.setSyncReply(syncReply);
        return 2;

    }

    public int hibernateOnReceivingMsg(EBMS3IBMSHService ibmsh, String execStateID, int prevHint, BCTrace mTrace) {
    	EBMS3TransactionContext  ibTransaction = (	EBMS3TransactionContext ) ibmsh.getMessageContext().getCurrentTransactionContext();
        EBMS3OperationInfo opInfo = ibTransaction.getOperationInfo();
        // Only a pull transaction whose request asked for an acknowledgement needs the extra
        // clean-up; every other case just removes this transaction's hibernation.
        if(opInfo != null && opInfo.getOperationType().equals("pullTransaction"))
        {
        	 if(ibTransaction.isRequestAckRequested()){
        		 EBMS3IBMsgContext ebms3IbMsg = ( EBMS3IBMsgContext )ibmsh.getMessageContext();
        		 String pulledMsgID = null;
        		 String refToMsgID = ebms3IbMsg.getRefToMessageID();
        		 try {
					// remove the pulled message this error list refers to
					EBMS3TransactionContext hiberTrans = (EBMS3TransactionContext) EBMS3Hibernation
							.fetchHiberTransaction(refToMsgID, mTrace);
					// The hibernated transaction is looked up by the message ID this error list
					// refers to, and its SF message transaction ID names the stored pulled
					// message.
					pulledMsgID = hiberTrans.getSFMsgTransID();
					// Hibernation is removed only after the pulled message is deleted; if the ID
					// is null, or a B2BException is caught and logged, it stays.
					if (pulledMsgID != null) {
						ISFMessageAccess access = PullSFMessageAccess
								.getInstance();
						// PullSFMessageAccess.getInstance is typed as ISFMessageAccess, so the
						// result is cast back to reach removeMessage.
						PullSFMessageAccess sfAccess = (PullSFMessageAccess) access;
						sfAccess.removeMessage(pulledMsgID);
						ibTransaction.removeHibernation(mTrace);
					}
				} catch (B2BException e) {
					mTrace.error(e.getMessage());
				}
        		
        	 }
        	 else
        	 {
        		 ibTransaction.removeHibernation(mTrace);
        	 }
        }
        else
        {
        	  ibTransaction.removeHibernation(mTrace);
        }
       
        // Hint 8 is returned whichever branch ran.
        return 8;
    }

    public int packageMessage(EBMS3OBMSHService service, EBMS3OBMSH obmsh, String execStateID, int prevHint,
            BCTrace mTrace) throws Exception {
        int hint = 8;
        // Packaging runs with pre-process hint 524288; 64 counts as success, and any other hint
        // leads to the audit entry and error flag below.
        hint = (obmsh.packageMessage(524288, execStateID, prevHint, mTrace));
        if (hint != 64) {
            String status = "ERROR";
            String logDesc = EBMS3Util.getLogDescription(
                    "EBMS3-170228", null);
            service.toDoAuditLog(
                    "PACKAGED_ERROR", status,
                    logDesc, null, service.getMessageContext().getBusinessMsg().getMessage(), mTrace);
            // packaging the ErrorList failed; mark the transaction.
            EBMS3TransactionContext txContext = (EBMS3TransactionContext) service.getMessageContext()
                    .getCurrentTransactionContext();
            // The transaction context may be absent, so the flag is set only when one exists.
            if (txContext != null) {
                txContext.setErrorOccur(true);
            }
        }
        return hint;
    }

    public int handleSyncReplyInMsh(EBMS3SyncReplyContext syncReply, EBMS3OBMSHService service, EBMS3OBMSH obmsh,
            String execStateID, int prevHints, BCTrace mTrace) {
        EBMS3TransactionContext ibTransaction = (EBMS3TransactionContext) service.getMessageContext()
                .getCurrentTransactionContext();
        // Any synchronous reply to a sent error list ends the transaction's hibernation and yields
        // 64; the reply itself is not inspected.
        ibTransaction.removeHibernation(mTrace);
        return 64;

    }
}
