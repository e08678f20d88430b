/*
 * Writes audit transaction entries through the inherited Log call, preparing the context and entry
 * before it and resetting them after it. auditLog adjusts the context status and the MySQL start
 * date. It then either serializes resend data into an auxiliary table entry or strips it,
 * depending on mLogMessage and the bc.resend.log.Message property. When an AuditMessageStore is
 * present it detaches the message, calls Log, logs any pending alert through the AlertFW handle,
 * and then passes the message to the store. createOrUpdateAuditLog runs the same path
 * synchronously and retries once after a duplicate.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.alert.AlertDBAccess;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.am.AuditMessageStore;
import com.tibco.ax.fw.util.B2BException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AuditAccessImpl extends DbAccess implements IDbAccess, Serializable {
	protected boolean mLogMessage = false;
	protected String mPPTransportType;
	AlertDBAccess		alertDBAccess;
	

	public AuditAccessImpl(IJdbcInfo jdbcInfo){
		super("audit", jdbcInfo);
		alertDBAccess = (AlertDBAccess)DbAccessFactory.getDbAccessHandle("AlertFW", jdbcInfo);
	}
	
	protected void setLogMessage(boolean bLogMessage) {
	    mLogMessage = bLogMessage;
	}

    /**
     * Defaults to an asynchronous write.
     */
    public long auditLog(AuditTransactionContext context, 
    		AuditTransactionEntry auditEntry) throws B2BException {
    	return auditLog(context, auditEntry, true);
    }

    public long auditLog(AuditTransactionContext context, 
			AuditTransactionEntry auditEntry, boolean async) throws B2BException {
		Object startDate = null;
		// With a null entry all preparation is skipped, but the context is still passed to Log.
		if (auditEntry != null) {
		    String auditEntryStatus = auditEntry.getStatus();
			String contextStatus = context.getStatus();
			// On MySQL, a context with a non-empty status has its existing STARTDATE taken off and
			// kept in startDate, so the update does not rewrite it; the finally block puts it
			// back. Otherwise a fresh TS function is set as STARTDATE.
			if(JDBCUtil.isDB(getDBType(),"MySQL")) {
				startDate = context.getFieldValue("STARTDATE");
				if(startDate != null && !contextStatus.equals("")) {
					context.removeSummaryField("STARTDATE");
				} else {
					startDate = createDBFunction("TS");
					context.setSummaryField("STARTDATE", startDate);
				}
			}
			
			if(contextStatus == null || 
					!contextStatus.equals(auditEntryStatus))
				context.setStatus(auditEntryStatus);
			
			// This uses the status read before setStatus. For example, going from "A" to "B" sets
			// a TS summary field on non-MySQL databases, while going from "" to "B" does not.
			if(!contextStatus.equals("") &&
					!contextStatus.equals(auditEntryStatus) )
			{
				if(!JDBCUtil.isDB(getDBType(),"MySQL"))
					context.setSummaryField("TS", createDBFunction("TS"));
			}		
			
			IResendData resendData = auditEntry.getResendData();
	        if(resendData != null){
		    	// Resend with neither data nor a message drops STARTDATE and fails before anything
		    	// is logged.
		    	if (!resendData.hasData() && !auditEntry.hasMessage())
		    	{
		    		context.removeSummaryField("STARTDATE");
		    		throw new B2BException("Transaction entry has resend without data. ");
		    	}
		    	boolean bHonorIncMsgFlag = false;
		    	if (mLogMessage) {
		    		bHonorIncMsgFlag = true;
		    	} else {
		    		String sHonorIncMsgFlag = System.getProperty("bc.resend.log.Message", "false");
		    		if ("true".equals(sHonorIncMsgFlag)) {
			    		bHonorIncMsgFlag = true;
		    		}
		    	}
		    	// Logging is on when mLogMessage is set or when the property equals exactly
		    	// "true".
		    	if (bHonorIncMsgFlag) {
					//Serialize the resend data and store it in the resend aux table of the entry.
					resendData.setParentID(context.getContextID());					
					resendData.setResendState((String)auditEntry.getFieldValue(AuditTransactionEntry.STATE));
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try{
						ObjectOutputStream oos = new ObjectOutputStream(baos);
						oos.writeObject(resendData);
						oos.close();
						baos.close();
					}
					catch(IOException ioe){
						context.removeSummaryField("STARTDATE");
						throw new B2BException("Error serializing RESEND data.", ioe);
					}
					byte[] content = baos.toByteArray();
					auditEntry.setAuxBinTableEntry(AuditTransactionEntry.RESEND_TABLE_NAME, content);
					//mark this as having resend data
					String resendFlagValue = "Y";
					auditEntry.setTransactionEntryField(AuditTransactionEntry.RESEND_FLAG, resendFlagValue);
					auditEntry.setTransactionEntryField(AuditTransactionEntry.PP_TRANSPORT_TYPE, mPPTransportType);
		    	} else {
		    		auditEntry.setTransactionEntryField(AuditTransactionEntry.RESEND_FLAG, "N");
		    		auditEntry.removeField(AuditTransactionEntry.PP_TRANSPORT_TYPE);
		    		auditEntry.removeResendData();
		    	}
	        }
		}

		
	    // Without mLogMessage, the message is dropped before Log runs.
	    if(!mLogMessage && auditEntry != null)
	    	auditEntry.removeMessage();

        Object message = null;
        AuditMessageStore auditMessageStore = AuditMessageStoreManager.getStore();
	    // With a store, the message is detached here and stored separately after Log succeeds.
	    if(auditMessageStore != null && auditEntry != null) {
	    	message = auditEntry.getMessage();
	    	auditEntry.removeMessage();
	    }
		
		long binIndex = 0;
		try {
			binIndex = Log(context, auditEntry, async);
			if (auditEntry != null)
				auditEntry.removeMessage();
			
			// The alert is written here only for synchronous writes, that is, when async is false
			// or async logging is disabled.
			if (auditEntry != null && (!isAsyncLogEnabled() || !async))
				logAlert(auditEntry);
		} catch (B2BException e) {
			throw e;
		} finally {
			// binIndex starts at 0, so STARTDATE is also removed when Log throws. It is kept only
			// when Log returns -1. MySQL then restores the saved start date.
			if(binIndex != -1)
				context.removeSummaryField("STARTDATE");
			
			if(JDBCUtil.isDB(getDBType(),"MySQL") &&
					startDate != null)
				context.setSummaryField("STARTDATE", startDate);
		}
		
		//Hand the detached message to the message store, keyed by the bin index
		if(message != null && binIndex != -1) {
        	try {
        		auditMessageStore.add(message, dbAccessName, binIndex, mbCompressBinMessage);
			} catch (InterruptedException e) {
				// Restores the thread's interrupt flag before reporting the failure.
				Thread.currentThread().interrupt();
				throw new B2BException("Interrupted while storing audit message.", e);
			}
        }
		
		// Leaves the entry with flag "N", no resend data, no auxiliary entry and bAlert false,
		// ready for a later call.
		if (auditEntry != null) {
			auditEntry.setTransactionEntryField(AuditTransactionEntry.RESEND_FLAG, "N");
			auditEntry.removeField(AuditTransactionEntry.PP_TRANSPORT_TYPE);
			auditEntry.removeResendData();
			auditEntry.removeAuxBinTableEntry(AuditTransactionEntry.RESEND_TABLE_NAME);
			auditEntry.bAlert = false;
		}
		
		return binIndex;
    }

    public void logAlert(AuditTransactionEntry auditEntry) throws B2BException {
        // The alert is logged only when it is pending, with the entry's bin index copied into it.
        if (auditEntry.bAlert && auditEntry.mAlertEntry != null){
        	auditEntry.mAlertEntry.setFieldValue(TransactionEntry.BININDEX, auditEntry.getBinIndex());
			alertDBAccess.Log(auditEntry.mAlertEntry);
        }
    }

	/**
	 * After a DuplicateException, changeState runs and the log is retried once; a second duplicate
	 * propagates.
	 */
	public long createOrUpdateAuditLog(AuditTransactionContext context, 
			AuditTransactionEntry auditEntry) throws B2BException {
		boolean async=false;
		try {
			return auditLog(context, auditEntry, async);			
		} catch (DuplicateException de) {
			context.changeState();
			return auditLog(context, auditEntry, async);			
		}
	}

	public String getPPTransportType() {
		return this.mPPTransportType;
	}

	public void setPPTransportType(String pPTransportType) {
		mPPTransportType = pPTransportType;
	}
	
}
