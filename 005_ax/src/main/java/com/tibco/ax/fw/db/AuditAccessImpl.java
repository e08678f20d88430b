package com.tibco.ax.fw.db;

import com.tibco.ax.fw.alert.AlertDBAccess;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.B2BException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The Class AuditAccessImpl.
 * Provides access to logging message in Audit table
 */
public class AuditAccessImpl extends DbAccess implements IDbAccess,Serializable{
    
    /** The m log message. */
    protected boolean mLogMessage = false; // by default the boolean - mLogMessage is set to false. 
    
    /** The m transport type. */
    protected String mPPTransportType;
    
    /** The alert db access. */
    AlertDBAccess alertDBAccess;
    
    /**
     * Instantiates a new audit access impl.
     * 
     * @param jdbcInfo the jdbc info
     */
    public AuditAccessImpl(IJdbcInfo jdbcInfo) {
        super("audit", jdbcInfo);
        alertDBAccess = (AlertDBAccess)DbAccessFactory.getDbAccessHandle("AlertFW", jdbcInfo);
    }
    
    /**
     * Sets the log message.
     * 
     * @param bLogMessage the new log message
     */
    protected void setLogMessage(boolean bLogMessage){
    	mLogMessage = bLogMessage;
    }
    
    /**
     * Audit log.
     * 
     * @param context the context
     * @param auditEntry the audit entry
     * 
     * @return the long
     * 
     * @throws B2BException the b2 b exception
     */
    public long auditLog (AuditTransactionContext context, AuditTransactionEntry auditEntry)
    		throws B2BException  {
    	return auditLog(context,auditEntry,true);
    }
    
    /**
     * Audit log.
     * 
     * @param context the context
     * @param auditEntry the audit entry
     * @param async the async
     * 
     * @return the long
     * 
     * @throws B2BException the b2 b exception
     */
    public long auditLog (AuditTransactionContext context, 
    		AuditTransactionEntry auditEntry,
    		boolean async)
    throws B2BException {
    	if (auditEntry!=null){
    		String auditEntryStatus = auditEntry.getStatus();
    		String contextStatus = context.getStatus();
    		Object startDate = context.getStartDate();
    		
    		if (startDate == null || contextStatus.equals("")) {
    			// set the start date to TS() only if not already set
    			if (JDBCUtil.isDB(getDBType(), "MySQL")) {
    				context.setSummaryField("STARTDATE", createDBFunction("TS"));
    			}
    		}
    		
    		if (contextStatus == null || !contextStatus.equals(auditEntryStatus)){
    			context.setStatus(auditEntryStatus);
    		}

    		if (!contextStatus.equals("") && !contextStatus.equals(auditEntryStatus)) {
    			// set the TS to TS() only if context status will be updated
    			if (!JDBCUtil.isDB(getDBType(),"MySQL")) {
    				context.setSummaryField("TS", createDBFunction("TS"));
    			}
    		}
    		
    		// check if we should resend
    		IResendData resendData = auditEntry.getResendData();
    		if (resendData != null) {
    			if (!(resendData.hasData()) && !(auditEntry.hasMessage())) {
    				context.removeSummaryField("STARTDATE");
    				throw new B2BException("Transaction entry has resend without data. ");
    			}
				// By default, we DON't log PP resend message.
    			boolean bHonorIncMsgFlag = false;
    			if (mLogMessage){
    				bHonorIncMsgFlag = true;
    			}
    			else {
					String sHonorIncMsgFlag = System.getProperty("bc.resend.log.Message", "false");
    				if ("true".equals(sHonorIncMsgFlag)){
    					bHonorIncMsgFlag = true;
    				}
    			}
    			if (bHonorIncMsgFlag){
					resendData.setParentID(context.getContextID());
					resendData.setResendState((String)auditEntry.getFieldValue(AuditTransactionEntry.STATE));
					// serialize the resend data
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
					    ObjectOutputStream oos = new ObjectOutputStream(baos);
					    oos.writeObject(resendData);
					    oos.close();
					    baos.close();
					} catch (IOException ioe) {
						context.removeSummaryField("STARTDATE");
						throw new B2BException ("Error serializing RESEND data.", ioe);
					}
					byte[] content = baos.toByteArray();
					auditEntry.setAuxBinTableEntry(AuditTransactionEntry.RESEND_TABLE_NAME, content);
					// Set FLAG_PP_RESEND to Y.
					String resendFlagValue = "Y";
					auditEntry.setTransactionEntryField(AuditTransactionEntry.RESEND_FLAG,resendFlagValue);
				    // Also set the PP transport type.
					auditEntry.setTransactionEntryField(AuditTransactionEntry.PP_TRANSPORT_TYPE,mPPTransportType);
    			}
    			else{
    				auditEntry.setTransactionEntryField(AuditTransactionEntry.RESEND_FLAG,"N");
    				auditEntry.removeField(AuditTransactionEntry.PP_TRANSPORT_TYPE);
    				auditEntry.removeResendData();
    			}
    		}
    	}
    	
    	if (!mLogMessage && auditEntry != null)
    		auditEntry.removeMessage();
    	
    	long binIndex = 0L;
    	try {
    		binIndex = Log(context, auditEntry, async);
    		if (auditEntry != null) 
    			auditEntry.removeMessage();
    		if (! isAsyncLogEnabled() || ! async) {
    			logAlert(auditEntry);
    		}
    	}
    	catch (B2BException e){
    		throw e;
    	}
    	finally {
    		if (binIndex != -1) {
    			context.removeSummaryField("STARTDATE");
    		}
    	}
    	
    	if (auditEntry != null) {
    		auditEntry.setTransactionEntryField(AuditTransactionEntry.RESEND_FLAG,"N");
    		auditEntry.removeField(AuditTransactionEntry.PP_TRANSPORT_TYPE);
    		auditEntry.removeResendData();
    		auditEntry.removeAuxBinTableEntry(AuditTransactionEntry.RESEND_TABLE_NAME);
    		auditEntry.bAlert = false;
    	}

    	return binIndex;
    }
    
    /**
     * Log alert.
     * 
     * @param auditEntry the audit entry
     * 
     * @throws B2BException the b2 b exception
     */
    public void logAlert(AuditTransactionEntry auditEntry)
	throws B2BException {
    	if (auditEntry != null && auditEntry.bAlert && auditEntry.mAlertEntry != null) {
    		auditEntry.mAlertEntry.setFieldValue(TransactionEntry.BININDEX,auditEntry.getBinIndex());
    		alertDBAccess.Log(auditEntry.mAlertEntry);
    	}
    }
    
    /**
     * Logs the entry synchronously, retrying once after a duplicate.
     *
     * @param      context the associated context object
     * @param	   auditEntry the logged entry
     * @return 	  the bin index of the logged entry
     * @exception B2BException If an error occurs during the logging.
     */
    public long createOrUpdateAuditLog(AuditTransactionContext context, AuditTransactionEntry auditEntry)
	    	throws B2BException {
    	long binIndex = 0L;
    	
    	boolean async = false;
    	
    	try {
    		binIndex = auditLog(context,auditEntry,async);
    	}
    	catch (DuplicateException de){
    		context.changeState();
    		binIndex = auditLog(context,auditEntry,async);    // single retry
    	}
    	
    	return binIndex;
    }

	public String getPPTransportType() {
		return mPPTransportType;
	}

	public void setPPTransportType(String mPPTransportType) {
		this.mPPTransportType = mPPTransportType;
	}
}
