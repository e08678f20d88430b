package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.B2BException;

/**
 * This class logs non-repudiation metadata associated with a transaction.
 * 
 */
public class NRLogAccessImpl extends DbAccess {
	
	public NRLogAccessImpl(IJdbcInfo jdbcInfo) {
		super("nr",jdbcInfo);
	}

	/**
	 * Logs the non-repudiation metadata associated with this 
	 * <code>AuditTransactionContext</code> instance.
	 * <br><br>
	 * For MySQL, a context in state <code>CREATE</code> or <code>INSERT</code>
	 * gets its <code>STARTDATE</code> set to the database timestamp function.
	 * @param context An aggregation of event logging/non-repudiation messages.
	 * @throws B2BException if logging fails.
	 */
	protected void nrLog (AuditTransactionContext context,NRTransactionEntry auditEntry) throws B2BException {

		int state = context.getState();

		// Per the doc, states 0 and 1 are CREATE and INSERT. Other states keep whatever STARTDATE
		// is already set.
		if ((state == 0) || (state == 1)) {
			if (JDBCUtil.isDB(getDBType(), "MySQL")){
				context.setSummaryField("STARTDATE", createDBFunction("TS"));
			}
		}
		
		// Saved before removal so the finally block can put it back.
		String resendUserName = (String)context.getFieldValue(AuditTransactionContext.RESEND_USERNAME);
        try {
            
            // Remove the resend user name and aux fields before logging
            context.removeSummaryField(AuditTransactionContext.RESEND_USERNAME);
            context.removeSummaryField(AuditTransactionContext.AUX10);
            context.removeSummaryField(AuditTransactionContext.AUX11);
            context.removeSummaryField(AuditTransactionContext.AUX12);
            
            // Log() sees the context without the resend user name and AUX10 to AUX12.
            Log(context,auditEntry);
        } catch (B2BException ex) {
            throw ex;
        } finally {
            // Restore the resend user name
            if ((resendUserName != null) && (resendUserName.length() > 0)) {
                // Only a non-empty user name is restored. AUX10 to AUX12 are not restored, and
                // STARTDATE is removed even if it was not set here.
                context.setSummaryField(AuditTransactionContext.RESEND_USERNAME, resendUserName);
            }
        	context.removeSummaryField("STARTDATE");
        } 

	}
}
