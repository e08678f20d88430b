/*
 * Handles ebXML ErrorList messages through the StateProcessorAdapter hooks that the StateEngine
 * calls. On the inbound side, orphan or duplicate ErrorLists are rejected with
 * StaleOrInvalidMsgException, accepted ones are audited as ERROR_FROM_TP, the sync answer is an
 * HTTP 204 and hibernation is removed. On the outbound side, packaging failures are audited and
 * flagged on the transaction, and a sync reply only removes hibernation.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.BCTrace;

public class ErrorListStateProcessor extends StateProcessorAdapter {

	/**
	 * ErrorListStateProcessor Serializable Id 
	 */
	private static final long serialVersionUID = -3232092124758674127L;
	
  public ErrorListStateProcessor() {
  }

  /**
   * The orphan check comes first, so only an orphan drops the duplicate-detection entry, and a
   * duplicate keeps it. A message that passes both checks returns 8.
   */
  public int handleAsyncMsgInMsh(EBXMLPFIBMSH service, EBXMLIBMSH mshService,
    String execStateID, int hints, BCTrace trace) {
		
	  //Discard orphan and duplicate messages	  
	  int hint = 8;
	  
	  EBXMLIBMsgContext ebxmlIBMsgContext = (EBXMLIBMsgContext) service.getMessageContext();
	  EBXMLTransactionContext ebXmlTransactionContext = (EBXMLTransactionContext) ebxmlIBMsgContext.getCurrentTransactionContext();
	  
	  // Discard an orphan ErrorList
	  if (null == ebXmlTransactionContext.getOperationInfo()) {
            // Drop the duplicate-detection entry of this transaction
            ebXmlTransactionContext.removeDuptransactionEntry(trace);
		  throw new StaleOrInvalidMsgException("orphan ErrorList");
	  }
	  // Do not process ErrorList if this is a duplicate notice
	  if (ebxmlIBMsgContext.isDuplicated()) {
		  throw new StaleOrInvalidMsgException("duplicate ErrorList");
	  }
			
	  return hint;
  }

  public int handleAsyncMsgInBmh(EBXMLPFIBBMH service, String execStateID, int hints, BCTrace trace) {    	
	  // Log error for async error list
	  EBXMLIBMsgContext ebxmlIBMsgContext = (EBXMLIBMsgContext) service.getMessageContext();
	  
	  int hint = 64;
	  
	  String auditState = "ERROR_FROM_TP";
	  int status = 0;
	  //Build detail for the error
	  String errorCode =  "";
	  // Without an ErrorList the detail stays empty. Otherwise it reads as the severity, a comma,
	  // then "First error Code=" and the first code.
	  if (ebxmlIBMsgContext.getErrorList() !=null){
			  errorCode +=ebxmlIBMsgContext.getErrorList().getSeverity()+",";
			  errorCode +="First error Code="+ebxmlIBMsgContext.getErrorList().getFirstErrorCode();
	  }
	  String[] params = new String[] {errorCode};
	  String statusCode = EBXMLUtil.getErrorCode("EBXML-173613");
	  String statusMsg = EBXMLUtil.getErrorDescription("EBXML-173613", params);
	  service.ebXMLAuditLogForError(auditState, statusCode, statusMsg, trace);
	  return hint;
  }
  
  /**
   * Always answers with HTTP 204 "No Content" and returns 2, whatever the ErrorList contains.
   */
  public int createSyncMshReply(EBXMLPFIBMSH service, IBMSH ibmsh,
    String execStateID, int hints, BCTrace trace) {

	  //Construct HTTP 204 NO CONTENT as response for the ErrorList
	  SyncReply httpSyncResponse = HandlerUtil.sCreateHTTPSyncReply(service.getMessageContext(), "204", "No Content");
	  service.setSyncReply(httpSyncResponse);
	  return 2;
  }  

  public int hibernateOnReceivingMsg(EBXMLPFIBMSH service, String execStateID, int hints, BCTrace trace) {
    
	  EBXMLTransactionContext trContext = (EBXMLTransactionContext) service.getMessageContext().getCurrentTransactionContext();
	  
	  // There should be no hibernation for ErrorList
	  trContext.removeHibernation(trace);
    
	  return 8;
  }
    
  /**
   * Any status other than 64 counts as a failure. It audits PACKAGED_ERROR with status "ERROR" and
   * the business message, and sets errorOccur if a transaction context exists. The status is
   * returned unchanged either way.
   */
  public int packageMessage(EBXMLPFOBMSH service, EBXMLOBMSH obmsh, String execStateID, int hints, BCTrace trace) {
		
		int mshStatus = 8;
		
		mshStatus = obmsh.packageMessage(524288, execStateID, hints, trace);

		if (mshStatus != 64) {
			String auditState = "ERROR";
			
	   		String logDescription = EBXMLUtil.getLogDescription("EBXML-170209", null);
	   		service.toDoAuditLog("PACKAGED_ERROR", auditState, logDescription, null, 
	   				service.getMessageContext().getBusinessMsg().getMessage(), trace);
			EBXMLTransactionContext ebTransactionContext = (EBXMLTransactionContext) service.getMessageContext().getCurrentTransactionContext();
			if (ebTransactionContext != null) ebTransactionContext.setErrorOccur(true); 
		}
		
		return mshStatus;
	}
  
  /**
   * The reply content is ignored; hibernation is removed and 64 is always returned.
   */
  public int handleSyncReplyInMsh(EBXMLSyncReplyContext syncReply, EBXMLPFOBMSH service, EBXMLOBMSH obmsh,
			String execStateID, int hints, BCTrace trace) {

	  EBXMLTransactionContext trContext = (EBXMLTransactionContext) service.getMessageContext().getCurrentTransactionContext();
	  trContext.removeHibernation(trace);
	  return 64;
  }
}
