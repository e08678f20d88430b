package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Contains read methods for <code>LogViewTransactionDetail</code> objects
 * associated with this summary object.
 */
public class LogViewTransactionSummary extends AuditTransactionContext {

  /**
   * get the ID for this transaction context
   * @return ID for this transaction context
   */
  public String getContextID() {
    return mTransactionID;
  }

  /**
   * get the field name for the transction ID
   * @return field name for the transction ID
   */
  public String getContextIDFieldName() {
    // Must match the column that getResendableIndexes() filters on.
    return "BC_TRANS_ID";
  }

  /**
   * set the context ID
   * @param aContextID (required) ID for this transaction context
   */
  protected void setContextID( String aContextID ) {
    mTransactionID = aContextID;
  }

  /**
   * Used by GUI retrieve the list of TxDetails associated with this TxSummary.
   * Automatically executes the query to get the transaction details.
   * @return collection of results
   * @throws B2BException if an error occurs during the query
   */
  public Vector getTransactionDetails() throws B2BException {
    return getTransactionDetails( null );
  }

  /**
   * Used by GUI or other tool to retrieve the list of TxDetails associated with this TxSummary
   * Automatically executes the query to get the transaction details
   * Interface allows users to specify which columns to retrieve when displaying Audit Log
   * @param selectColumnNames fields to be selected. If not specified, selects all fields
   * @return collection of results
   * @throws B2BException on error
   */
  public Vector getTransactionDetails( Vector selectColumnNames ) throws B2BException {
    try {
      Criteria criteria = new Criteria();
      // Details are returned in TIMESTAMP order.
      criteria.addOrderByColumn( TransactionEntry.TIMESTAMP, 0 );
      Vector transactionDetails =
        dbAccess.retrieveTransactionEntry( this, selectColumnNames, criteria );
      // The resend lookup runs only when details exist. A null map means no detail is resendable.
      Map resendableIndexes = transactionDetails.size() > 0 ? getResendableIndexes() : null;
      if(resendableIndexes != null){
        for(int i=0; i<transactionDetails.size(); i++){
          LogViewTransactionDetail detail = (LogViewTransactionDetail) transactionDetails.get(i);
          // Only entries flagged "Y" whose bin index is still in BC_POLLER_INFO are relabelled.
          // The change stays in memory. The cast expects retrieveTransactionEntry to return
          // LogViewTransactionDetail objects.
          if("Y".equals((String) detail.getFieldValue(TransactionEntry.RESEND)))
            if(resendableIndexes.containsKey(detail.getBinIndex().toString()))
              detail.setTransactionEntryField(TransactionEntry.RESEND, "RESENDING");
        }
      }
      return transactionDetails;
    } catch ( B2BException e ) {
      throw new B2BException( "Error retrieving Transaction Detail. ", e );
    }
  }

  /**
   * Retrieve the list of resendable TxDetails associated with this TxSummary
   * returns null if no resendable details exist for the current TxSummary
   * @return map of resendable details with Bin Index as key
   * @throws B2BException on error
   */
  public Map getResendableIndexes() throws B2BException {
    // Stays null rather than empty when no rows match. Keys are the toString() of each bin index,
    // so callers must compare strings. A repeated index keeps the last row.
    Map indexes = null;
    try {
      final ArrayList columnValues = new ArrayList();
      Vector columnNames = new Vector();
      columnNames.add(TransactionEntry.BININDEX);
      Criteria criteria = new Criteria(new Condition("BC_TRANS_ID", 0, getContextID()));
      // columnValues is filled with the bind values for the built query and passed on to
      // executeQueryStatement.
      final String sql = dbAccess.buildSQLQueryString(columnNames, "BC_POLLER_INFO", criteria, columnValues);
      BCDBTransaction bctrans = dbAccess.startTransaction();
      PreparedStatement stmt = null;
      final Vector result;
      try {
        stmt = dbAccess.createStatement( bctrans, sql );
        result = dbAccess.executeQueryStatement(stmt, columnValues);
      } finally {
        try {
          if ( stmt != null )
            dbAccess.closeStatement( bctrans, stmt );
        } finally {
          dbAccess.closeTransaction(bctrans);
        }
      }
      if(result != null && result.size() > 0){
        indexes = new HashMap();
        for(int i=0; i<result.size(); i++){
          Map row = (Map) result.get(i);
          indexes.put(row.get(TransactionEntry.BININDEX).toString(), row);
        }
      }
    } catch ( B2BException e ) {
      throw new B2BException( "Error retrieving Transaction Details pending for resend. ", e );
    }
    return indexes;
  }

  /**
   * Need to override getFieldValue to handle the oracle TIMESTAMP field
   * @param fieldName
   * @return Object
   */
  public Object getFieldValue(String fieldName) {
    Object tsObject = super.getFieldValue(fieldName);
    try {
      if (fieldName.equals(TIMESTAMP)) {
        if (tsObject instanceof Timestamp)
          return (Timestamp) tsObject;
        else if (JDBCUtil.isDB(dbAccess.mDBType, "Oracle"))
          return JDBCUtil.handleOracleTS(tsObject);
        else
          return tsObject;
      } else
        return tsObject;
    } catch (SQLException e) {
      return tsObject;
    }
  }

  /**
   * override toString method
   * @return string representation
   */
  public String toString ()
  {
    return "";
  }
}
