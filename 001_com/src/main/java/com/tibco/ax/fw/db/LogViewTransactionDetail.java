package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

import java.sql.SQLException;
import java.sql.Timestamp;

/** 
 * LogViewTransactionDetails extends from AuditTransactionEntry. 
 * It represents a transaction entry as shown by the AuditLog UI. 
 */
public class LogViewTransactionDetail extends AuditTransactionEntry {

	public LogViewTransactionDetail() throws B2BException {
		super("LOGVIEW");
		// A detail built this way has no summary, so getTransactionSummary() returns null unless
		// mTransactionContext is set later.
		mTransactionContext = null;
	}
	
	public LogViewTransactionDetail(String dbAccessName) throws B2BException {
		super(dbAccessName);
		mTransactionContext = null;
	}


	/**
	 * Get transaction size <br>
	 * 
	 * @return message size
	 */
	public int getMessageSize() {
		// PAYLOAD_SIZE may arrive as Integer or Long. A missing value counts as 0.
		Object size = getFieldValue(PAYLOAD_SIZE);
		if(size == null) return 0;
		if(size instanceof Integer){
			return ((Integer)size).intValue();
		}
		// intValue() narrows the Long, so sizes above Integer.MAX_VALUE wrap.
		return ((Long)size).intValue();
	}

	/**
	 * @return an empty string
	 */
	@Override
	public String toString() {
		return "";
	}

	/**
	 * Get the auditTransactionSummary for the current transactionDetails. <br>
	 * 
	 * @return transactionSummary
	 */
	public TransactionContext getTransactionSummary() {
		return mTransactionContext;
	}

	/**
	 * Return the field value for the field name given.
	 * 
	 * @param fieldName
	 *            field on which to query
	 * @return the field value corresponding to the field name.
	 */
	public Object getFieldValue(String fieldName) {
		Object tsObject = super.getFieldValue(fieldName);
		try{
			// Only TIMESTAMP is converted, per database type. If the conversion throws
			// SQLException, the raw value is returned.
			if(!fieldName.equals(TIMESTAMP)){
				return tsObject;//not timestamp so return
			}
			if(tsObject instanceof Timestamp){
				return (Timestamp)tsObject;
			}
			//handle timestamp for Oracle
			if(JDBCUtil.isDB(dbAccess.mDBType, "Oracle")){
				return JDBCUtil.handleOracleTS(tsObject);
			}//end oracle
			//handle timestamp for MySQL
			if(JDBCUtil.isDB(dbAccess.mDBType, "MySQL")){
				return JDBCUtil.handleMySQLTS(tsObject);
			}//end mysql
			//return timestamp directly
			return tsObject; 
		}catch(SQLException ex){
			return tsObject;
		}
	}
}
