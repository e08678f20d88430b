/*
 * Writes a caller-chosen state, status and description into the audit log. Each log call checks
 * its inputs, maps the numeric status to a status word, copies all three into one audit entry kept
 * since construction, and passes that entry with the transaction context to the log handle.
 */
package com.tibco.ax.fw.runtime.util;

import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.util.BCTrace;

/** 
 * Implementation of UserLogAccess that writes user-defined
 * states to the audit log.
 * 
 */
public class UserLogAccessImpl implements UserLogAccess{
	public static final String ERROR_TRANSPORT_STATUS = "ERROR TRANSPORT";
	public static final String PENDING_STATUS = "PENDING";
	public static final String COMPLETED_STATUS = "COMPLETED";
	
	protected IParticipant mHost;
	protected IParticipant mPartner;
	protected boolean mHostInitiates;
	protected BCTrace mTrace;
	protected ILogAccess mAuditLogHandle;
	protected AuditTransactionContext mAuditlogTrContext;
	/**
	 * One entry is reused by every log call, so each call overwrites the status, state and
	 * description left by the call before.
	 */
	protected AuditTransactionEntry mAuditEntry;
	
	public UserLogAccessImpl(
			IParticipant host, 
			IParticipant partner,
			boolean hostInitiates,
			ILogAccess auditHandle,
			AuditTransactionContext auditLogContext,
			AuditTransactionEntry defaultEntry,
			BCTrace trace){
		mHost = host;
		mPartner = partner;
		mHostInitiates = hostInitiates;
		mTrace = trace;
		mAuditLogHandle = auditHandle;
		mAuditlogTrContext = auditLogContext;
		mAuditEntry = defaultEntry;
	}

	/**
	 * Log user's state and description along with the several implicit parameters.
	 * 
	 * @param state user defined states
	 * @param status ERROR, PENDING or COMPLETED
	 * @param description description of this state
	 * @throws Exception if the arguments are invalid or logging fails
	 */
	public void log(String state, int status, String description) throws Exception {
		// Whitespace-only text counts as missing, so a state of "  " is rejected just like null,
		// and both checks run before the entry is touched.
		if (state == null || state.trim().length() == 0)
			throw new Exception("value of State cannot be null");
		if (description == null || description.trim().length() == 0)
			throw new Exception("value of Description cannot be null");
		
		String statusStr = null;
		if (status == ERROR){
			statusStr = ERROR_TRANSPORT_STATUS;
			publishAEError(state, description);
		} else if (status == PENDING)
			statusStr = PENDING_STATUS;
		else if (status == COMPLETED){
			statusStr = COMPLETED_STATUS;
		}
		else {
			// Any other status, such as 3 or -1, is refused here, before the entry or the audit
			// log is changed.
			throw new Exception("Unknown Status value set, Only ERROR, PENDING or COMPLETED can be set");
		}
		try {
			mAuditEntry.setStatus(statusStr);
			mAuditEntry.setState(state);
			mAuditEntry.setDescription(description);
			mAuditLogHandle.auditLog(mAuditlogTrContext, mAuditEntry);
		} catch (Exception e){
			publishAEError(state,"Error Logging to Audit Log "+e.getMessage());
			throw e;
		}
    }
	
	// no-op
	private void publishAEError(String keyHolder, String errorDetail) throws Exception{
	}
	
	public AuditTransactionContext getAuditContext(){
		return mAuditlogTrContext;
	}
	
	/**
	 * Returns the same entry that log fills in, so it holds the values of the latest log call.
	 */
	public AuditTransactionEntry getAuditEntry(){
		return mAuditEntry;
	}
}
