package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.B2BException;

/**
 * logging technology for NR database operations
 */
public class NRLogAccessImpl extends DbAccess {
    /**
     * primary ctor
     * @param jdbcInfo user defined presets
     */
    public NRLogAccessImpl( IJdbcInfo jdbcInfo ) {
        super("nr", jdbcInfo);
    }

    protected void nrLog(AuditTransactionContext context, NRTransactionEntry auditEntry)
      throws B2BException {
      // State 0 is the create step. Only on MySQL is STARTDATE supplied as the TS database
      // function.
      int state = context.getState();
      if ( state == 0 ) {
        if( JDBCUtil.isDB(getDBType(),"MySQL")) {
          context.setSummaryField( "STARTDATE", createDBFunction( "TS" ) );
        }
      }
      // The resend user is read before removal so the finally block can put it back.
      String resendUserName = (String) context.getFieldValue(AuditTransactionContext.RESEND_USERNAME);
      try
      {
        // Temporarily remove the resend user from the nr transaction so it won't be persisted
        context.removeSummaryField(AuditTransactionContext.RESEND_USERNAME);
        Log(context,auditEntry);
      }
      catch ( B2BException e ) {
        throw e;
      }
      finally{
        // Only a non-empty user is restored, so an empty one stays removed. STARTDATE is always
        // dropped, so it never carries over to a later log call.
        if(resendUserName != null && resendUserName.length() > 0 ){
          context.setSummaryField(AuditTransactionContext.RESEND_USERNAME, resendUserName);
        }
        context.removeSummaryField("STARTDATE");
      }
    }
}
