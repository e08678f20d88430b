package com.tibco.ax.fw.runtime.util;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Utilities that provide audit logging as a common experience across various
 * runtime components as defined by the component-specific audit log contexts.
 * 
 */
public class AuditLogUtil implements RuntimeConstants, BCConstants {		

	/**
	 * Write into Audit Log based on = contexts using a generic message context
	 * 
	 * @param transactionContext Audit Transaction context
	 * @param transactionEntry Audit Transaction Entry
	 * @param protocolVersion protocol version
	 * @param state event state
	 * @param logStatus event status 
	 * @param txtMsg text to be added to the audit event
	 * @param msgCtxt message context, see {@link MessageContext}
	 * @param hostInitiates host initiates?
	 * @param data opional data to be audited 
	 * @param trace B2BTrace provided by caller
	 * @throws B2BException
	 */
	public static void auditLog(AuditTransactionContext transactionContext,
							    AuditTransactionEntry transactionEntry,
			                    String protocolVersion,
			    				String state,
			    				String logStatus, 
                      			String txtMsg, 
                      			MessageContext msgCtxt,
                      			boolean hostInitiates,
                      			Object data,
                      			BCTrace trace)
	throws B2BException {
		// No Audit Logging in DMZ-Mode  
		if (RuntimeBootstrap.sIsDMZComponent() &&
			RuntimeBootstrap.sIsDMZDecoupled())
			return;
		
		// Get basic audit info from message context
		String protocolName = msgCtxt.getProtocolName();
		// The local host sends an outbound message and receives an inbound one, as in the typed
		// overloads; the host-initiates flag comes from the caller.
		boolean inbound = msgCtxt.getDirection() == 1;
		String hostName = inbound ? msgCtxt.getToParticipantName() : msgCtxt.getFromParticipantName();
		String tpName = inbound ? msgCtxt.getFromParticipantName() : msgCtxt.getToParticipantName();
		String messageID = msgCtxt.getMessageID();
		String documentID = msgCtxt.getDocumentID();
		String operationID = msgCtxt.getOperationID();
		
		// Set values to audit context and entry and write to audit log
		auditLog(transactionContext, transactionEntry,
				 protocolName,
				 protocolVersion,
				 state,
				 logStatus,
				 txtMsg,
	 			 hostName,
	 			 tpName,
	 			 messageID,
	 			 documentID,
	 			 operationID,
	 			 hostInitiates,
	 			 data,
	 			 trace);
		
	}
	
	
	/**
	 * Write into Audit Log based on = contexts using outbound message context
	 * 
	 * @param transactionContext Audit Transaction context
	 * @param transactionEntry Audit Transaction Entry
	 * @param protocolVersion protocol version
	 * @param state event state
	 * @param logStatus event status 
	 * @param txtMsg text to be added to the audit event
	 * @param obMsgCtxt outbound message context, see {@link OBMessageContext}
	 * @param data opional data to be audited 
	 * @param trace B2BTrace provided by caller
	 * @throws B2BException
	 */
	public static void auditLog(AuditTransactionContext transactionContext,
								AuditTransactionEntry transactionEntry,
			                    String protocolVersion,
			    				String state,
			    				String logStatus, 
                      			String txtMsg, 
                      			OBMessageContext obMsgCtxt,
                      			Object data,
                      			BCTrace trace)
	throws B2BException {
		// No Audit Logging in DMZ-Mode  
		if (RuntimeBootstrap.sIsDMZComponent() &&
			RuntimeBootstrap.sIsDMZDecoupled())
			return;
		
		// Get basic audit info from message context
		String protocolName = obMsgCtxt.getProtocolName();
		// Outbound messages are always recorded as host-initiated.
		String hostName = obMsgCtxt.getFromParticipantName(); // local config is always from
		String tpName = obMsgCtxt.getToParticipantName();
		String messageID = obMsgCtxt.getMessageID();
		String documentID = obMsgCtxt.getDocumentID();
		String operationID = obMsgCtxt.getOperationID();
		
		// Set values to audit context and entry and write to audit log
		auditLog(transactionContext, transactionEntry,
				 protocolName,
				 protocolVersion,
				 state,
				 logStatus,
				 txtMsg,
	 			 hostName,
	 			 tpName,
	 			 messageID,
	 			 documentID,
	 			 operationID,
	 			 true,
	 			 data,
	 			 trace);
		
	}

	
	/**
	 * Write into Audit Log based on = contexts using inbound message context
	 * 
	 * @param transactionContext Audit Transaction context
	 * @param transactionEntry Audit Transaction Entry
	 * @param protocolVersion protocol version
	 * @param state event state
	 * @param logStatus event status 
	 * @param txtMsg text to be added to the audit event
	 * @param ibMsgCtxt inbound message context, see {@link IBMessageContext}
	 * @param data opional data to be audited 
	 * @param trace B2BTrace provided by caller
	 * @throws B2BException
	 */
	public static void auditLog(AuditTransactionContext transactionContext,
								AuditTransactionEntry transactionEntry,
								String protocolVersion,
								String state,
								String logStatus, 
								String txtMsg, 
								IBMessageContext ibMsgCtxt,
								Object data,
								BCTrace trace)
						throws B2BException {
		// No Audit Logging in DMZ-Mode  
		if (RuntimeBootstrap.sIsDMZComponent() &&
			RuntimeBootstrap.sIsDMZDecoupled())
			return;
		
		// Get basic audit info from message context
		String protocolName = ibMsgCtxt.getProtocolName();
		// Inbound reverses the roles of the outbound overload, so the host and trading partner
		// fields name the same parties whichever way the message travels. Inbound is always
		// recorded as not host-initiated.
		String hostName = ibMsgCtxt.getToParticipantName(); // remote config is always to
		String tpName = ibMsgCtxt.getFromParticipantName();
		String messageID = ibMsgCtxt.getMessageID();
		String documentID = ibMsgCtxt.getDocumentID();
		String operationID = ibMsgCtxt.getOperationID();
		
		// Set values to audit context and entry and write to audit log
		auditLog(transactionContext, transactionEntry,
				 protocolName,
				 protocolVersion,
				 state,
				 logStatus,
				 txtMsg,
	 			 hostName,
	 			 tpName,
	 			 messageID,
	 			 documentID,
	 			 operationID,
	 			 false,
	 			 data,
	 			 trace);
		
	}

	/**
	 * Default version of audit log. Not using message context values
	 */
	public static void auditLog(AuditTransactionContext transactionContext,
                                AuditTransactionEntry transactionEntry, 
                                String protocolName,
                                String protocolVersion,
                                String state,
                                String logStatus, 
                                String txtMsg,
                                String hostName,
                                String tpName,
                                String messageID,
                                String documentID,
                                String operationID,
                                boolean hostInitiates,
                                Object data,
                                BCTrace trace)
	throws B2BException {
		
		// No Audit Logging in DMZ-Mode  
		if (RuntimeBootstrap.sIsDMZComponent() &&
			RuntimeBootstrap.sIsDMZDecoupled())
			return;
		
		// Truncate the description to 255 chars.
		String truncTxtMsg = txtMsg;
		// Starts as the caller's data and may be replaced below by the full description text.
		Object truncData = data;
		
		// Set values to audit context and entry and write to audit log
		transactionContext.setInstallationName(RuntimeBootstrap.sGetServerName());
		// The caller's context and entry are mutated in place. A reused entry keeps its old state
		// when state is null. Nothing here runs in a decoupled DMZ component.
		transactionContext.setProtocolName(protocolName);
		transactionContext.setProtocolVersion(protocolVersion);
		// Null identifiers are stored as the UNKNOWN marker. Protocol name and version are passed
		// through as given, even when null.
		transactionContext.setHostName(hostName != null ? hostName : UNKNOWN);
		transactionContext.setTPName(tpName != null ? tpName : UNKNOWN);
		transactionContext.setHostInitiates(hostInitiates);
		transactionContext.setTransactionID(documentID != null ? documentID : UNKNOWN);
		transactionContext.setOperationID(operationID != null ? operationID : UNKNOWN);
		
		//Populate AuditTransactionEntry with values.
		if (state != null) {
			transactionEntry.setState(state);
		}
		transactionEntry.setStatus(logStatus != null ? logStatus : UNKNOWN);
		transactionEntry.setMessageID (messageID != null ? messageID : UNKNOWN);
		// Text longer than 255 chars is cut to 255 including the marker. With the 9-char MORE, a
		// 300-char message keeps its first 246 chars plus "<MORE>...". A message of exactly 255
		// chars is kept unchanged.
		if (null != truncTxtMsg && 255 < truncTxtMsg.length()) {
			truncTxtMsg = truncTxtMsg.substring(0, 255 - MORE.length());
			truncTxtMsg += MORE;
			// The full text is kept as message data only when the caller supplied none. Otherwise
			// the caller's data wins and the tail of the text is not stored.
			if (null == truncData) {
				truncData = txtMsg;	// keep the full text as message data
			}
		}
		transactionEntry.setDescription(truncTxtMsg != null ? truncTxtMsg : NONE);
		if(null != truncData){
 		// setMessage rejects unsupported data types with BCRuntimeException. Catching it lets the
 		// entry still be written, without the data, after a warning.
 		try{
 				transactionEntry.setMessage (truncData);
 			}catch(BCRuntimeException ex){
			trace.warn("Attempt to write an unsupported data type '" + truncData.getClass().getName() + "' to audit log");
 			}
		}
 		// Write to Audit Log
		ILogAccess logHandle = DbAccessFactory.getAuditLogHandle();
 		// Written only after the context and entry are fully populated.
 		logHandle.auditLog(transactionContext,transactionEntry);
 		
		// The trace is used unconditionally here and in the warning above, so callers must pass a
		// non-null trace.
		if (trace.isDebug()) 
			trace.debug("Wrote to audit log: " + protocolName + " " + state + " "
											   + logStatus + " " + truncTxtMsg);
	}
	
	/**
	 * Its length, 9, sets how much of an over-long description survives the cut.
	 */
	private static final String MORE = "<MORE>..."; // limited reason text w/wild card
	private static final String UNKNOWN = "<Unknown>";
	private static final String NONE = "<None>";
}
