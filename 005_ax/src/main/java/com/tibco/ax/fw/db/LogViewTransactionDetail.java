package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Contains read methods for a single transaction entry
 */
public class LogViewTransactionDetail extends AuditTransactionEntry {
  /**
   * create new log view entry
   * @throws B2BException on db error
   */
  public LogViewTransactionDetail()
    throws B2BException {
    super( "LOGVIEW" );

    // No summary is attached, so getTransactionSummary() returns null unless the field is set
    // later.
    mTransactionContext = null;
  }

  /**
   * create new log view entry
   * @param dbAccessName access name
   * @throws B2BException on db error
   */
  public LogViewTransactionDetail( String dbAccessName )
    throws B2BException {
    super( dbAccessName );

    mTransactionContext = null;
  }

  /**
   * override toString method
   * @return string representation
   */
  public String toString ()
  {
    return "";
  }

  /**
   * get the size of the message
   * @return size of the message
   */
  // PAYLOAD_SIZE may be either Integer or Long
  public int getMessageSize ()
  {
    Object size = getFieldValue( PAYLOAD_SIZE );
    if ( size == null )
    {
      return 0;
    }
    if ( size instanceof Integer )
    {
      return ((Integer)size).intValue();
    }
    else
    {
      return ((Long)size).intValue();
    }
  }

  /**
   * get the summary record for the transaction
   * @return TaransactionContext object for this transaction
   */

  public TransactionContext getTransactionSummary() {
    return mTransactionContext;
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
}
