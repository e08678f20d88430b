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
 * LogViewTransactionSummary extends from AuditTransactionContext. It represents
 * a transaction summary as shown by the AuditLog UI.
 */

public class LogViewTransactionSummary extends AuditTransactionContext {

	/**
	 * Get the transactionID.
	 * 
	 * @return transactionID
	 */
	public String getContextID() {
		// The context ID is the transaction ID, stored in column BC_TRANS_ID.
		return mTransactionID;
	}

	/**
	 * Get the transactionID fieldName.
	 * 
	 * @return transactionID field name
	 */
	public String getContextIDFieldName() {
		return "BC_TRANS_ID";
	}

	/**
	 * Set the transactionID.
	 * 
	 */
	protected void setContextID(String contextID) {
		mTransactionID = contextID;
	}

	/**
	 * Fetch all the transaction details for this transaction ID, ordered by TIMESTAMP. <br>
	 * 
	 * @return vector containing TransactionDetails
	 * @exception B2BException
	 *                generic exception
	 */
	public Vector getTransactionDetails() throws B2BException {
		return getTransactionDetails(null);
	}

	public Vector getTransactionDetails(Vector selectColumnNames) throws B2BException {
		try {
			Criteria criteria = new Criteria();
			criteria.addOrderByColumn(TransactionEntry.TIMESTAMP, 0);
			Vector transactionDetails = dbAccess.retrieveTransactionEntry(this, selectColumnNames, criteria);

			// check if any of the detail is pending for resend
			Map resendableIndexes = transactionDetails.size() > 0 ? getResendableIndexes() : null;
			if (resendableIndexes != null) {
				for (int i = 0; i < transactionDetails.size(); i++) {
					// The cast requires retrieveTransactionEntry() to return
					// LogViewTransactionDetail objects here.
					LogViewTransactionDetail detail = (LogViewTransactionDetail) transactionDetails.get(i);
					// A detail is marked only when RESEND is "Y" and its bin index has a
					// BC_POLLER_INFO row for this transaction. The key is compared as a string,
					// matching how getResendableIndexes() builds its keys.
					if ("Y".equals((String) detail.getFieldValue(TransactionEntry.RESEND))
							&& resendableIndexes.containsKey(detail.getBinIndex().toString())) {
						// Only the in-memory detail changes; nothing is written back here.
						detail.setTransactionEntryField(TransactionEntry.RESEND, "RESENDING"); // mark as being resent
					}
				}
			}

			return transactionDetails;
		} catch (B2BException e) {
			throw new B2BException("Error retrieving Transaction Detail. ", e);
		}
	}

	/**
	 * Fetch the list of transactionDetails indexes that are pending for resend.
	 * <br>
	 * 
	 * @return map containing the request Transaction indexes, or null if there are none.
	 * @exception B2BException
	 */

	public Map getResendableIndexes() throws B2BException {
		Map indexes = null;
		try {
			ArrayList columnValues = new ArrayList();
			Vector columnNames = new Vector();
			columnNames.add(TransactionEntry.BININDEX);
			// Rows are limited to this summary's transaction ID.
			Criteria criteria = new Criteria(new Condition("BC_TRANS_ID", 0, getContextID()));
			String sql = dbAccess.buildSQLQueryString(columnNames, "BC_POLLER_INFO", criteria, columnValues);
			BCDBTransaction bctrans = dbAccess.startTransaction();
			PreparedStatement stmt = null;
			Vector result;
			try {
				stmt = dbAccess.createStatement(bctrans, sql);
				result = dbAccess.executeQueryStatement(stmt, columnValues);
			} finally {
				try {
					if (stmt != null) {
						dbAccess.closeStatement(bctrans, stmt);
					}
				} finally {
					dbAccess.closeTransaction(bctrans);
				}
			}
			// map each bin index to its result row
			if (result != null && result.size() > 0) {
				indexes = new HashMap();
				for (int i = 0; i < result.size(); i++) {
					Map row = (Map) result.get(i);
					// Keys are toString() of the bin index, so lookups match whatever numeric type
					// the driver returns.
					indexes.put(((row.get(TransactionEntry.BININDEX)).toString()), row);
				}
			}
			return indexes;
		} catch (B2BException e) {
			throw new B2BException("Error retrieving Transaction Details pending for resend. ", e);
		}
	}

	/**
	 * Return the field value for the field name given.
	 * 
	 * @param fieldName
	 *            field on which to query
	 * @return the field value corresponding to the field name.
	 */
	public Object getFieldValue(String fieldName) {
		// Same timestamp handling as LogViewTransactionDetail: only TIMESTAMP is converted, and
		// the raw value is returned on SQLException.
		Object tsObject = super.getFieldValue(fieldName);
		try {
			if (!fieldName.equals(TIMESTAMP)) {
				return tsObject;// not timestamp so return
			}
			if (tsObject instanceof Timestamp) {
				return (Timestamp) tsObject;
			}
			// handle timestamp for Oracle
			if (JDBCUtil.isDB(dbAccess.mDBType, "Oracle")) {
				return JDBCUtil.handleOracleTS(tsObject);
			}// end oracle
			// handle timestamp for MySQL
			if (JDBCUtil.isDB(dbAccess.mDBType, "MySQL")) {
				return JDBCUtil.handleMySQLTS(tsObject);
			}// end mysql
			// return timestamp directly
			return tsObject;
		} catch (SQLException ex) {
			return tsObject;
		}
	}

	/**
	 * @return an empty string
	 */
	@Override
	public String toString() {
		return "";
	}
}
