/*
 * Stores audit records over JDBC and reads them back: summary (transaction context) rows, message
 * rows, and binary payload rows in a bin table and optional auxiliary bin tables. Connections come
 * from a shared named pool. Each write builds an inline DBUpdater whose prepareStatements, update
 * and closeStatements run inside DBUpdater.execute as one committed unit, with rollback and up to
 * three attempts on bad connections. Each read builds an inline DBQueryMaker whose query step
 * binds values and calls executeForVector, which turns every row into an object through
 * createTransactionObject and setTransObjectValue. The detected database type is shared state that
 * picks SQL hints, timestamp syntax and error classification.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * The pool manager, table info, log processor and joins are transient; readObject at the end
 * re-fetches all of them except the log processor, so a deserialized instance always logs
 * synchronously.
 */
public class DbAccess implements IDbAccess, Serializable
{

	private static final long serialVersionUID = 8319637444366080980L;
	public static final String DB_TYPE_ORACLE = "Oracle";
	public static final String DB_TYPE_ACCESS = "ACCESS";
	public static final String DEFAULT_TRANSCONTEXT_CLASSNAME = TransactionContext.class.getName();
	public static final String DEFAULT_TRANSENTRY_CLASSNAME = TransactionEntry.class.getName();
	public static final String CASE_INSENSITIVITY_MARKER = "#$%";

	/**
	 * Shared pool manager singleton. Every connection borrowed through getDBConnection must go
	 * back through freeDBConnection or freeBadDBConnection, or the pool loses it.
	 */
	protected transient DBConnectionPoolManager mDBPoolManager = null;
	/**
	 * Key of the pool inside the manager. It stays null when no JDBC info was given, and
	 * checkDBConnectionPool then refuses to run, so every pooled operation depends on it being
	 * set.
	 */
	protected String mConnectionPoolName = null;
	/**
	 * Product name read from connection metadata on first use. It drives the lock hints, the
	 * timestamp expression in DBFunction, duplicate-key detection and bad-connection
	 * classification; DBUpdater.execute treats a null value as a bad connection.
	 */
	public String mDBType = null;
	/**
	 * Read by Log(TransactionEntry): when true, a TS field with a null value is left out of the
	 * insert; when false, such a field is written with JDBCUtil.getNow(). updateDBType switches it
	 * off for MySQL.
	 */
	public boolean autoTS = true;

	private String mDBURL = null;
	private String mUsername = null;
	private String mPassword = null;
	private String mJDBCDriver = null;

	private boolean bEmptyJDBCInfo = false; // set when a null jdbcInfo object is passed in; database operations are then skipped
	protected String dbAccessName;
	protected String transactionContextClassname;
	protected String transactionEntryClassname;
	/**
	 * Read by compressBinMessage: when set, every payload is gzipped and its compress flag bound
	 * as "Y"; otherwise the raw bytes are bound with "N".
	 */
	protected boolean mbCompressBinMessage = false;
	/**
	 * Default mode of updateColumns(Criteria, TransactionEntry): when set and the entry already
	 * has a BININDEX, a message update deletes the old bin row and inserts a new one under a fresh
	 * sequence number instead of updating the value in place.
	 */
	protected boolean mbAlwaysDeleteAndInsertOnBinUpdate = false;
	/**
	 * isAsyncLogEnabled requires both this flag and a non-null mLogProc before Log hands a write
	 * to the LogProcessor.
	 */
	protected boolean mbAsyncAuditLog = true;

	/**
	 * Refreshed in DBUpdater.execute's error handler, which reads its table name to decide whether
	 * a duplicate-key error is traced.
	 */
	private transient DbAccessFactory.DBTableInfo mDbTableInfo;
	private transient LogProcessor mLogProc;
	/**
	 * Join set for this access name. When non-null, retrieveTransactionEntry selects through it
	 * instead of a plain table; a hint view passed to that method replaces it on the instance.
	 */
	private transient Joins mJoins;
	/**
	 * Column names of the main table, loaded once from JDBC metadata by the join-based
	 * retrieveTransactionEntry query. Once set, updateColumns walks this list instead of the
	 * entry's own field names to decide which columns to set.
	 */
	private Vector mColumnsForUpdate;

	/**
	 * In the result of DatabaseMetaData.getColumns, column 4 is COLUMN_NAME under the JDBC
	 * standard.
	 */
	private int DB_METADATA_COL_NAME_POS = 4;
	/**
	 * DBUpdater.execute tests retryIndex++ < MAX_RETRY, which allows attempts 1, 2 and 3. Only
	 * failures classed as bad connections lead to another attempt.
	 */
	private static final int MAX_RETRY = 3;
	/**
	 * Matches the default mMaxEntries of DBQueryMaker. Passed as a maximum, it makes
	 * executeForVector read to the end of the result set.
	 */
	public static final int ALL_ENTRIES = -1;

	/**
	 * dbAccessName is still null here, so table info and joins are looked up under a null name. No
	 * JDBC details are stored and no LogProcessor is created, so Log never dispatches
	 * asynchronously on an instance built this way.
	 */
	public DbAccess()
	{
		mDBPoolManager = DBConnectionPoolManager.getInstance();
		mDbTableInfo = DbAccessFactory.getDBTableInfo(dbAccessName);
		mJoins = DbAccessFactory.getJoins(dbAccessName);
	}
	
	/**
	 * Delegates with the default context and entry class names.
	 */
	public DbAccess(String dbAccessName, IJdbcInfo jdbcInfo)
	{
		this(dbAccessName, jdbcInfo, TransactionContext.class.getName(), TransactionEntry.class.getName());
	}

	/**
	 * No JDBC details are stored, so mConnectionPoolName stays null and every pooled call fails in
	 * checkDBConnectionPool unless updateConnectionParams sets a pool name first. bEmptyJDBCInfo
	 * stays false, so the operations are attempted rather than skipped.
	 */
	public DbAccess(String dbAccessName)
	{
		this.mDBPoolManager = DBConnectionPoolManager.getInstance();
		this.dbAccessName = dbAccessName;
		// Both class-name fields are still unset when these lines run, so each takes the default
		// class name.
		this.transactionContextClassname = transactionContextClassname != null ? transactionContextClassname
				: TransactionContext.class.getName();
		this.transactionEntryClassname = transactionEntryClassname != null ? transactionEntryClassname
				: TransactionEntry.class.getName();

		this.mDbTableInfo = DbAccessFactory.getDBTableInfo(dbAccessName);
		this.mJoins = DbAccessFactory.getJoins(dbAccessName);
		this.mLogProc = new LogProcessor(this);
	}

	/**
	 * Construct a DbAccess object.
	 */
	public DbAccess(String dbAccessName, IJdbcInfo jdbcInfo, String transactionContextClassname, String transactionEntryClassname)
	{
		this.mDBPoolManager = DBConnectionPoolManager.getInstance();
		// A null jdbcInfo sets bEmptyJDBCInfo. DBUpdater.execute then returns 0, and query makers
		// return an empty result, without touching a database.
		if (jdbcInfo != null)
		{
			this.mJDBCDriver = jdbcInfo.getJdbcDriver();
			this.mDBURL = jdbcInfo.getJdbcUrl();
			this.mUsername = jdbcInfo.getUsername();
			this.mPassword = jdbcInfo.getPasswordAsString();
			// The JDBC info name doubles as the pool key, so instances built from infos with the
			// same name share one pool.
			this.mConnectionPoolName = jdbcInfo.getName();
		}
		else
		{
			bEmptyJDBCInfo = true;
		}
		this.dbAccessName = dbAccessName;
		this.transactionContextClassname = transactionContextClassname != null ? transactionContextClassname
				: TransactionContext.class.getName();
		this.transactionEntryClassname = transactionEntryClassname != null ? transactionEntryClassname
				: TransactionEntry.class.getName();

		// Table names, sequence info and bin/aux setup are taken from DbAccessFactory by access
		// name. Log paths read them again on every call rather than from this field.
		this.mDbTableInfo = DbAccessFactory.getDBTableInfo(dbAccessName);
		this.mJoins = DbAccessFactory.getJoins(dbAccessName);
		// Building the LogProcessor here is what allows asynchronous logging; readObject does not
		// recreate it.
		this.mLogProc = new LogProcessor(this);
	}

	/**
	 * Sets compress message flag
	 */
	public void setCompressBinMessage(boolean bCompressBinMessage)
	{
		this.mbCompressBinMessage = bCompressBinMessage;
	}

	/**
	 * Sets delete and insert on bin update flag
	 */
	public void setDeleteAndInsertOnBinUpdate(boolean bDeleteAndInsertOnBinUpdate)
	{
		this.mbAlwaysDeleteAndInsertOnBinUpdate = bDeleteAndInsertOnBinUpdate;
	}

	public void setAsyncAuditLog(boolean bAsyncAuditLog)
	{
		this.mbAsyncAuditLog = bAsyncAuditLog;
	}

	// Log summary and one message detail
	protected long Log(TransactionContext txtContext, TransactionEntry txtEntry) throws B2BException
	{
		// Passes async as true, so this overload goes to the LogProcessor whenever
		// isAsyncLogEnabled holds, and the caller gets whatever dispatch returns.
		return Log(txtContext, txtEntry, true);
	}

	protected long Log(TransactionContext com, TransactionEntry txt, boolean async) throws B2BException
	{
		// Asynchronous only when the instance allows it and the caller asks. Otherwise
		// dispatchedLog writes on the calling thread and returns the bin index, or 0 when there is
		// none.
		if (isAsyncLogEnabled() && async)
		{
			return mLogProc.dispatch(com, txt);
		}
		else
		{
			return dispatchedLog(com, txt);
		}
	}

	// Log summary and, when a message is given, one message detail holding it
	protected long Log(TransactionContext com, String message, boolean async) throws B2BException
	{
		// With a null message the entry stays null, so dispatchedLog writes at most the summary
		// row and its update step returns 0.
		TransactionEntry txt = null;
		if (message != null)
		{
			txt = new TransactionEntry(dbAccessName);
			txt.setMessage(message);
		}
		return Log(com, txt, async);
	}

	protected boolean isAsyncLogEnabled()
	{
		return this.mLogProc != null && this.mbAsyncAuditLog;
	}

	// Log summary and one message detail
	protected long dispatchedLog(final TransactionContext txtContext, final TransactionEntry txtEntry) throws B2BException
	{
		// A null context is rejected before any connection is taken from the pool.
		if (txtContext == null)
		{
			throw new B2BException("Invalid transaction context.");
		}
		final DbAccessFactory.DBTableInfo dbTableInfo = DbAccessFactory.getDBTableInfo(dbAccessName);
		// The state is read once and captured by the updater. A retry after a bad connection
		// therefore rebuilds the same insert or update, even though update() has already called
		// changeState on the context.
		final int txtContextState = txtContext.getState();
		// create anonymous inner class for execution
		DBUpdater updater = new DBUpdater()
		{
			private StringBuffer sqlStatementForTransactionTable;
			private StringBuffer sqlStatementForTransactionTableTS;
			private StringBuffer sqlStatementForMessageTable;
			private StringBuffer sqlStatementForMessageBinTable;
			private StringBuffer sqlStatementForAuxBinTable;
			private PreparedStatement pstmtForTransactionTable = null;
			private PreparedStatement pstmtForTransactionTableTS = null;
			private PreparedStatement pstmtForMessageTable = null;
			private PreparedStatement pstmtForMessageBinTable = null;
			private PreparedStatement pstmtForAuxBinTable = null;

			public List prepareStatements(TransactionContext context, TransactionEntry txtEntry) throws B2BException
			{
				// State 0 builds an insert of the summary row and state 2 an update of it. Any
				// other state writes no summary row, only the message detail when an entry is
				// given.
				List trash = null;
				// create statement to create (state 0) or update (state 2) the transaction table entry
				if (txtContextState == 0)
					prepareStmtToCreateSummary(context);
				else if (txtContextState == 2)
					prepareStmtToUpdateSummary(context, txtEntry != null && txtEntry.isPreserveTerminatingSummaryStaus(),
							txtEntry != null ? txtEntry.getTerminatingStatusList() : null);
				// The message path returns its list of payload streams; execute cleans that list
				// in its finally block after update and commit.
				if (txtEntry != null)
				{
					trash = prepareStmtToCreateMessageTableEntry(context, txtEntry);
				}
				return trash;
			}

			// Runs from execute's finally on every attempt. Each release failure is swallowed so
			// the remaining statements are still released.
			public void closeStatements() throws Exception
			{
				// close the prepared statement
				if (pstmtForTransactionTable != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtForTransactionTable);
					}
					catch (SQLException se)
					{
					}
				}
				if (pstmtForTransactionTableTS != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtForTransactionTableTS);
					}
					catch (SQLException se)
					{
					}
				}
				if (pstmtForMessageTable != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtForMessageTable);
					}
					catch (SQLException se)
					{
					}
				}
				if (pstmtForMessageBinTable != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtForMessageBinTable);
					}
					catch (SQLException se)
					{
					}
				}
				if (pstmtForAuxBinTable != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtForAuxBinTable);
					}
					catch (SQLException se)
					{
					}
				}

			}

			// True only for an AuditTransactionContext whose protocol name and operation ID equal
			// the two literals below. Such contexts get a second, timestamp-only update when the
			// main summary update matches no row.
			boolean isMFTFileTransfer(TransactionContext context)
			{
				boolean isMFTFileTfrAudit = false;
				if ((context instanceof AuditTransactionContext))
				{
					if ("EZComm".equals(((AuditTransactionContext) context).getProtocolName())
							&& "MFTAgent/RemoteLogging".equals(((AuditTransactionContext) context).getOperationID()))
					{
						isMFTFileTfrAudit = true;
					}
				}
				return isMFTFileTfrAudit;
			}

			public long update(TransactionContext context, TransactionEntry txtEntry) throws Exception
			{
				List trash = new ArrayList();
				int rowCount = 0;
				try
				{
					// The summary statement exists only for states 0 and 2, the same test
					// prepareStatements uses.
					if (txtContextState == 0 || txtContextState == 2)
					{
						rowCount = pstmtForTransactionTable.executeUpdate();
						// For an update, 0 rows means no row matched the context ID and the
						// terminating-status exclusions. The timestamp-only statement, whose where
						// clause has only the context ID, is then run.
						if (rowCount == 0 && isMFTFileTransfer(context))
						{
							pstmtForTransactionTableTS.executeUpdate();
						}
					}
					if (pstmtForMessageTable != null)
						pstmtForMessageTable.executeUpdate();
					if (pstmtForMessageBinTable != null)
						pstmtForMessageBinTable.executeUpdate();
					// changeState runs only after the summary and message statements executed, but
					// before the aux inserts and the commit in execute.
					context.changeState();

					// Every aux table gets a row keyed by the same nextSeqNumber as the bin row.
					// Tables whose value is null are skipped.
					if (txtEntry != null && txtEntry.hasAuxBinEntries())
					{
						Enumeration auxTableNames = txtEntry.getAuxBinTableNames();
						Object auxBinValue;
						while (auxTableNames.hasMoreElements())
						{
							String auxBinTableName = (String) auxTableNames.nextElement();
							auxBinValue = txtEntry.getAuxBinValue(auxBinTableName);
							if (auxBinValue == null)
								continue;
							// A fresh statement per aux table, released right after its insert.
							// Nulling the field keeps closeStatements from releasing it a second
							// time.
							prepareStmtForAuxBinTables(auxBinTableName);
							pstmtForAuxBinTable.setLong(1, nextSeqNumber);
							// Value at position 2 and compress flag at 3. The aux table name and
							// BINVAL are passed to the binder as table and column, unlike the
							// message bin insert, which passes empty names.
							compressBinMessage(auxBinValue, conn, pstmtForAuxBinTable, 2, auxBinTableName, BINVAL, trash);
							pstmtForAuxBinTable.executeUpdate();
							try
							{
								JDBCUtil.releasePreparedStatement(pstmtForAuxBinTable);
								pstmtForAuxBinTable = null;
							}
							catch (SQLException se)
							{
							}
						}
					}

				}
				finally
				{
					// Cleans the streams opened for aux payloads. The list from prepareStatements
					// is cleaned separately by execute.
					JDBCUtil.cleanTrash(trash);
				}
				// Returns the bin index only when the table uses one and the entry carries it,
				// otherwise 0. For a summary-only write this is always 0.
				return (dbTableInfo.hasBinIndex() && txtEntry != null && txtEntry.getBinIndex() != null) ? txtEntry.getBinIndex().longValue() : 0;
			}

			// create statement to create summary
			private void prepareStmtToCreateSummary(TransactionContext context) throws B2BException
			{
				try
				{
					TableValues tvs = createSqlStmtToCreateSummary(context);
					String sqlStatement = sqlStatementForTransactionTable.toString();
					pstmtForTransactionTable = JDBCUtil.fetchPreparedStatement(conn, sqlStatement);
					// setup param values
					int columnIndex = 1;
					// DBFunction values get no parameter index, so positions count bound values
					// only. For values [id, "A", fn, 5], id binds to 1, "A" to 2 and 5 to 3.
					// JDBCUtil.createValuesClause builds the values clause from the same list.
					for (int i = 0; i < tvs.vsize(); ++i)
					{
						Object obj = tvs.fv(i);
						if (obj instanceof DBFunction) // no need to set value
							continue;
						JDBCUtil.setStatementValue(conn, pstmtForTransactionTable, columnIndex++, tvs.tbl, tvs.fn(i), obj);
					}
				}
				catch (Exception ex)
				{
					// Any build or bind failure comes out as a single B2BException wrapping the
					// cause, which execute then handles like any other failed attempt.
					throw new B2BException("Error creating record in Transaction table.", ex);
				}
			}

			// creates/sets the SQL statement to create summary
			private TableValues createSqlStmtToCreateSummary(TransactionContext context)
			{
				String fieldName, j;
				Object fieldValue;
				String tbl = dbTableInfo.getTablename();
				TableValues tvs = new TableValues(tbl);
				// The column list starts with the context ID and then follows the context's field
				// enumeration. tvs receives names and values in the same order, which the binding
				// loop relies on.
				sqlStatementForTransactionTable = new StringBuffer("insert into " + tbl + "("); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				sqlStatementForTransactionTable.append(context.getContextIDFieldName());
				// Add ContextID field and ContextID value
				tvs.add(context.getContextIDFieldName(), context.getContextID());

				for (Enumeration fields = (Enumeration) context.getFieldNames(); fields.hasMoreElements();)
				{
					fieldName = (String) fields.nextElement();
					fieldValue = context.getFieldValue(fieldName);
					j = ", " + fieldName; //$NON-NLS-1$
					sqlStatementForTransactionTable.append(j);
					tvs.add(fieldName, fieldValue);
				}
				sqlStatementForTransactionTable.append(") values ("); //$NON-NLS-1$
				sqlStatementForTransactionTable.append(JDBCUtil.createValuesClause(mDBType, tvs.values()));
				sqlStatementForTransactionTable.append(")"); //$NON-NLS-1$
				return tvs;
			}

			// create statement to update summary
			private void prepareStmtToUpdateSummary(TransactionContext context, boolean preserveTerminateStatus, String[] termStatusList)
					throws B2BException
			{
				try
				{
					TableValues tvs = createSqlStmtToUpdateSummary(context, preserveTerminateStatus, termStatusList);
					String sqlStatement = sqlStatementForTransactionTable.toString();
					pstmtForTransactionTable = JDBCUtil.fetchPreparedStatement(conn, sqlStatement);
					// setup param values
					int columnIndex = 1;
					for (int i = 0; i < tvs.vsize(); ++i)
					{
						Object obj = tvs.fv(i);
						JDBCUtil.setStatementValue(conn, pstmtForTransactionTable, columnIndex++, tvs.tbl, tvs.fn(i), obj);
					}
					if (isMFTFileTransfer(context))
					{
						tvs = createSqlStmtToUpdateSummaryTS(context);
						sqlStatement = sqlStatementForTransactionTableTS.toString();
						pstmtForTransactionTableTS = JDBCUtil.fetchPreparedStatement(conn, sqlStatement);
						// setup param values
						columnIndex = 1;
						for (int i = 0; i < tvs.vsize(); ++i)
						{
							Object obj = tvs.fv(i);
							JDBCUtil.setStatementValue(conn, pstmtForTransactionTableTS, columnIndex++, tvs.tbl, tvs.fn(i), obj);
						}
					}
				}
				catch (Exception ex)
				{
					throw new B2BException("Error updating record in Transaction table.", ex);
				}
			}

			// creates/sets the SQL statement to update summary
			private TableValues createSqlStmtToUpdateSummary(TransactionContext context, boolean preserveTerminateStatus, String[] termStatusList)
			{
				String fieldName;
				Object fieldValue;
				int numOfColumns = 0;
				String tbl = dbTableInfo.getTablename();
				TableValues tvs = new TableValues(tbl);

				// Example: field A="x", field B holding a TS DBFunction, preserve on and
				// terminating statuses S1, S2 give "update T set A = ? , B = <timestamp expr>
				// where ID = ? and STATUS <> ? and STATUS <> ?", with tvs values [x, id, S1, S2].
				sqlStatementForTransactionTable = new StringBuffer("update " + tbl);
				JDBCUtil.appendROWLOCKHint(mDBType, sqlStatementForTransactionTable);
				sqlStatementForTransactionTable.append(" set "); //$NON-NLS-1$
				for (Enumeration fields = (Enumeration) context.getFieldNames(); fields.hasMoreElements();)
				{
					fieldName = (String) fields.nextElement();
					fieldValue = context.getFieldValue(fieldName);
					if (numOfColumns > 0)
						sqlStatementForTransactionTable.append(" , "); //$NON-NLS-1$ 
					// Function values are written inline through getValue and not added to tvs, so
					// they take no parameter slot and the binding loop needs no skip.
					if (fieldValue instanceof DBFunction)
					{
						sqlStatementForTransactionTable.append(fieldName + " = " + ((DBFunction) fieldValue).getValue()); //$NON-NLS-1$
					}
					else
					{
						sqlStatementForTransactionTable.append(fieldName + " = ? "); //$NON-NLS-1$  
						tvs.add(fieldName, fieldValue);
					}
					numOfColumns++;

				}
				// the where clause values are bound as parameters after the set values
				sqlStatementForTransactionTable.append("  where " + context.getContextIDFieldName() + " = ? "); //$NON-NLS-1$ //$NON-NLS-2$
				tvs.add(context.getContextIDFieldName(), context.getContextID());

				// Each terminating status adds one exclusion. A row already in one of those
				// statuses is left unchanged and the update reports 0 rows.
				if (preserveTerminateStatus && termStatusList != null)
				{
					for (int i = 0; i < termStatusList.length; i++)
					{
						sqlStatementForTransactionTable.append(" and STATUS <> ? ");
						tvs.add("STATUS", termStatusList[i]);
					}
				}

				return tvs;
			}

			// creates/sets the SQL statement to update Timestamp summary
			private TableValues createSqlStmtToUpdateSummaryTS(TransactionContext context)
			{
				String fieldName;
				Object fieldValue;
				int numOfColumns = 0;
				String tbl = dbTableInfo.getTablename();
				TableValues tvs = new TableValues(tbl);

				sqlStatementForTransactionTableTS = new StringBuffer("update " + tbl);
				JDBCUtil.appendROWLOCKHint(mDBType, sqlStatementForTransactionTableTS);
				sqlStatementForTransactionTableTS.append(" set "); //$NON-NLS-1$
				for (Enumeration fields = (Enumeration) context.getFieldNames(); fields.hasMoreElements();)
				{
					fieldName = (String) fields.nextElement();
					fieldValue = context.getFieldValue(fieldName);

					// Only the field equal to AuditTransactionContext.TIMESTAMP is kept. Every
					// other context field is skipped, so this statement sets just the timestamp.
					if (!AuditTransactionContext.TIMESTAMP.equals(fieldName))
						continue;

					if (numOfColumns > 0)
						sqlStatementForTransactionTableTS.append(" , "); //$NON-NLS-1$ 
					if (fieldValue instanceof DBFunction)
					{
						sqlStatementForTransactionTableTS.append(fieldName + " = " + ((DBFunction) fieldValue).getValue()); //$NON-NLS-1$
					}
					else
					{
						sqlStatementForTransactionTableTS.append(fieldName + " = ? "); //$NON-NLS-1$  
						tvs.add(fieldName, fieldValue);
					}
					numOfColumns++;

				}
				// Unlike the main update, the where clause has only the context ID, so it also
				// matches a row in a terminating status.
				sqlStatementForTransactionTableTS.append("  where " + context.getContextIDFieldName() + " = ? "); //$NON-NLS-1$ //$NON-NLS-2$
				tvs.add(context.getContextIDFieldName(), context.getContextID());
				return tvs;
			}

			private List prepareStmtToCreateMessageTableEntry(TransactionContext context, TransactionEntry transEntry) throws B2BException
			{
				// Returned to prepareStatements and then to execute, which cleans the payload
				// streams collected here.
				List trash = new ArrayList();
				try
				{
					TableValues tvs = createSqlStmtForMessageTableEntry(context, transEntry);
					String sqlStatement = sqlStatementForMessageTable.toString();
					// Message-table values are bound from tvs first. The payload-size column, when
					// present, is bound last, at the next index.
					pstmtForMessageTable = JDBCUtil.fetchPreparedStatement(conn, sqlStatement);
					int columnIndex = 1;
					for (int i = 0; i < tvs.vsize(); ++i)
					{
						Object obj = tvs.fv(i);
						JDBCUtil.setStatementValue(conn, pstmtForMessageTable, columnIndex++, tvs.tbl, tvs.fn(i), obj);
					}

					long messageSize = 0;
					// The bin insert takes the sequence number as parameter 1. compressBinMessage
					// binds the payload at 2 and the compress flag at 3, and returns the
					// uncompressed size used for the payload-size column.
					if (transEntry.hasMessage())
					{
						String sqlStatementForBINTable = sqlStatementForMessageBinTable.toString();
						pstmtForMessageBinTable = JDBCUtil.fetchPreparedStatement(conn, sqlStatementForBINTable);
						JDBCUtil.setFetchSize(pstmtForMessageBinTable);
						pstmtForMessageBinTable.setLong(1, nextSeqNumber);
						Object rawMessage = transEntry.getMessage();
						messageSize = compressBinMessage(rawMessage, conn, pstmtForMessageBinTable, 2, "", "", trash);
					}
					// bHasBinMsgSize=true --> update messageSize
					if (transEntry.bHasBinMsgSize && (!transEntry.containsField(com.tibco.ax.fw.db.TransactionEntry.PAYLOAD_SIZE)))
					{
						// Bound at the index after the last tvs value, matching the PAYLOAD_SIZE
						// column appended last in createSqlStmtForMessageTableEntry. When the
						// entry has no message the size is 0.
						JDBCUtil.setStatementValue(conn, pstmtForMessageTable, columnIndex++, "", "", new Long(messageSize));
					}
				}
				catch (Exception ex)
				{
					throw new B2BException("Error creating record in message table.", ex);
				}
				return trash;
			}

			private TableValues createSqlStmtForMessageTableEntry(TransactionContext context, TransactionEntry transEntry) throws B2BException
			{
				String tbl = dbTableInfo.getMessageTablename();
				int numOfColumns = 0;
				String fieldName;
				TableValues tvs = new TableValues(tbl);
				sqlStatementForMessageTable = new StringBuffer("insert into " + tbl + "("); //$NON-NLS-1$ //$NON-NLS-2$
				Long seqNumLong = null;

				// With a bin index, any BININDEX the caller set is removed and replaced by a new
				// sequence value, so the message row and its bin row share one key.
				if (dbTableInfo.hasBinIndex())
				{
					transEntry.removeField(com.tibco.ax.fw.db.TransactionEntry.BININDEX);
					try
					{
						// nextSeqNumber is a DBUpdater field, so update() reuses it as the key of
						// the bin row and of every aux row.
						nextSeqNumber = JDBCUtil.getNewSequenceNumber(conn, dbTableInfo.getSequenceInfo());
						seqNumLong = new Long(nextSeqNumber);
						transEntry.setTransactionEntryField(com.tibco.ax.fw.db.TransactionEntry.BININDEX, seqNumLong);
					}
					catch (Exception ex)
					{
						throw new B2BException("Error generating sequence number for " + "BIN table.", ex);
					}
				}

				sqlStatementForMessageTable.append(context.getContextIDFieldName());
				// Add ContextID field and ContextID value
				tvs.add(context.getContextIDFieldName(), context.getContextID());
				// numOfColumns counts placeholders: the context ID, each entry field and, when
				// used, the payload size. Three entry fields plus the size column give five
				// question marks.
				numOfColumns++;

				// transEntryEntry field name and its value
				for (Enumeration fields = (Enumeration) transEntry.getFieldNames(); fields.hasMoreElements();)
				{
					fieldName = (String) fields.nextElement();
					sqlStatementForMessageTable.append(", " + fieldName); //$NON-NLS-1$
					tvs.add(fieldName, transEntry.getFieldValue(fieldName));
					numOfColumns++;
				}
				// add binMsgSize column in accordance with bHasBinMsgSize
				if (transEntry.bHasBinMsgSize && (!transEntry.containsField(com.tibco.ax.fw.db.TransactionEntry.PAYLOAD_SIZE)))
				{
					sqlStatementForMessageTable.append(", " + com.tibco.ax.fw.db.TransactionEntry.PAYLOAD_SIZE); //$NON-NLS-1$
					numOfColumns++;
				}
				sqlStatementForMessageTable.append(") values ("); //$NON-NLS-1$
				sqlStatementForMessageTable.append(JDBCUtil.questionMarks(numOfColumns));
				sqlStatementForMessageTable.append(")"); //$NON-NLS-1$
				// The bin insert is built only for an entry with a message. seqNumLong is null
				// here when the table has no bin index.
				if (transEntry.hasMessage())
				{
					sqlStatementForMessageBinTable = new StringBuffer("insert into " + dbTableInfo.getBinTablename() + "("); //$NON-NLS-1$ //$NON-NLS-2$
					sqlStatementForMessageBinTable.append(com.tibco.ax.fw.db.TransactionEntry.BININDEX + "," + com.tibco.ax.fw.db.TransactionEntry.BINVALUE + ","
							+ com.tibco.ax.fw.db.TransactionEntry.BIN_COMPRESS);
					sqlStatementForMessageBinTable.append(") values (?,?,?)"); //$NON-NLS-1$ //$NON-NLS-2$
					transEntry.setFieldValue(com.tibco.ax.fw.db.TransactionEntry.BININDEX, seqNumLong);
				}
				return tvs;
			}

			private void prepareStmtForAuxBinTables(String auxBinTableName) throws B2BException
			{
				try
				{
					sqlStatementForAuxBinTable = new StringBuffer("insert into " + auxBinTableName + " ("); //$NON-NLS-1$ //$NON-NLS-2$
					sqlStatementForAuxBinTable.append(com.tibco.ax.fw.db.TransactionEntry.BININDEX + "," + com.tibco.ax.fw.db.TransactionEntry.BINVALUE + ","
							+ com.tibco.ax.fw.db.TransactionEntry.BIN_COMPRESS);
					sqlStatementForAuxBinTable.append(") values (?, ?, ?)"); //$NON-NLS-1$
					pstmtForAuxBinTable = JDBCUtil.fetchPreparedStatement(conn, sqlStatementForAuxBinTable.toString());
				}
				catch (Exception ex)
				{
					throw new B2BException("Error creating AUX BIN entry for " + auxBinTableName + " table. ", ex);
				}
			}
		};

		return updater.execute(txtContext, txtEntry);
	}

	// Log transactionEntry only
	protected long Log(TransactionEntry transEntry) throws B2BException
	{
		// Writes the entry alone into the main table, with its bin and aux payloads, without any
		// summary row.
		final DbAccessFactory.DBTableInfo dbTableInfo = DbAccessFactory.getDBTableInfo(dbAccessName);

		DBUpdater updater = new DBUpdater()
		{
			private StringBuffer sqlStatementTransactionEntry;
			private StringBuffer sqlStatementBinTable;
			private StringBuffer sqlStatementForAuxBinTable;
			PreparedStatement pstmtTransactionEntry = null;
			PreparedStatement pstmtBinTable = null;
			PreparedStatement pstmtForAuxBinTable = null;

			private TableValues createSQLStatementForTransactionTable(TransactionEntry transEntry) throws B2BException
			{
				String fieldValue;
				String fieldName;
				String tbl = dbTableInfo.getTablename();
				TableValues tvs = new TableValues(tbl);

				int numOfColumns = 0;
				Long seqNumLong = null;

				// if table has BIN_INDEX created by sequence, need to strip it here
				sqlStatementTransactionEntry = new StringBuffer("insert into " + tbl); //$NON-NLS-1$
				JDBCUtil.appendROWLOCKHint(mDBType, sqlStatementTransactionEntry);
				sqlStatementTransactionEntry.append(" ( "); //$NON-NLS-1$
				// Same key rule as the message insert: a caller-set BININDEX is replaced by a new
				// sequence value that is kept in nextSeqNumber for the bin and aux inserts.
				if (dbTableInfo.hasBinIndex())
				{
					transEntry.removeField(com.tibco.ax.fw.db.TransactionEntry.BININDEX);
					try
					{
						nextSeqNumber = JDBCUtil.getNewSequenceNumber(conn, dbTableInfo.getSequenceInfo());
						seqNumLong = new Long(nextSeqNumber);
						transEntry.setTransactionEntryField(com.tibco.ax.fw.db.TransactionEntry.BININDEX, seqNumLong);
					}
					catch (Exception ex)
					{
						throw new B2BException("Error generating sequence number for " + "BIN table.", ex);
					}
				}

				// transEntryEntry field name and its value
				for (Enumeration fields = (Enumeration) transEntry.getFieldNames(); fields.hasMoreElements();)
				{
					fieldName = (String) fields.nextElement();
					// The TS field is matched ignoring case and always written as column TS, and
					// its value must be a Timestamp or null because of the cast. A null value is
					// dropped while autoTS is true and otherwise replaced by the current time, so
					// after updateDBType clears autoTS a null TS is still written.
					if (fieldName.equalsIgnoreCase("ts"))
					{
						// only set the TS into DB column when it set into LogEntryContext
						Timestamp ts = (Timestamp) transEntry.getFieldValue(fieldName);
						if (ts == null && autoTS == true)
							continue;
						if (numOfColumns == 0)
						{
							fieldValue = " TS";
							sqlStatementTransactionEntry.append(fieldValue);
						}
						else
						{
							fieldValue = ",  TS";
							sqlStatementTransactionEntry.append(fieldValue);
						}

						numOfColumns++;
						if (ts == null)
							ts = com.tibco.ax.fw.db.JDBCUtil.getNow();
						tvs.add("TS", ts);
						continue;
					}
					// numOfColumns decides whether a comma comes first, so the first column
					// written, TS or not, has none.
					if (numOfColumns == 0)
					{
						fieldValue = fieldName;
						sqlStatementTransactionEntry.append(fieldValue);
					}
					else
					{
						fieldValue = ", " + fieldName; //$NON-NLS-1$
						sqlStatementTransactionEntry.append(fieldValue);
					}
					numOfColumns++;
					tvs.add(fieldName, transEntry.getFieldValue(fieldName));
				}

				sqlStatementTransactionEntry.append(") values ("); //$NON-NLS-1$
				sqlStatementTransactionEntry.append(JDBCUtil.questionMarks(numOfColumns));
				sqlStatementTransactionEntry.append(")"); //$NON-NLS-1$
				// The bin SQL is built whenever there is a message, but prepareStatements only
				// uses it when the table info also reports a bin table.
				if (transEntry.hasMessage())
				{
					sqlStatementBinTable = new StringBuffer("insert into " + dbTableInfo.getBinTablename() + "("); //$NON-NLS-1$ //$NON-NLS-2$
					sqlStatementBinTable.append(com.tibco.ax.fw.db.TransactionEntry.BININDEX + "," + com.tibco.ax.fw.db.TransactionEntry.BINVALUE + ","
							+ com.tibco.ax.fw.db.TransactionEntry.BIN_COMPRESS);
					sqlStatementBinTable.append(") values (?,?,?)"); //$NON-NLS-1$ //$NON-NLS-2$
					transEntry.setFieldValue(com.tibco.ax.fw.db.TransactionEntry.BININDEX, seqNumLong);
				}
				return tvs;
			}

			public List prepareStatements(TransactionContext context, TransactionEntry transEntry) throws Exception
			{
				TableValues tvs = createSQLStatementForTransactionTable(transEntry);
				sqlStr = sqlStatementTransactionEntry.toString();
				pstmtTransactionEntry = JDBCUtil.fetchPreparedStatement(conn, sqlStr);
				JDBCUtil.setFetchSize(pstmtTransactionEntry);
				List trash = new ArrayList();
				int columnIndex = 1;
				for (int i = 0; i < tvs.vsize(); ++i)
				{
					Object obj = tvs.fv(i);
					JDBCUtil.setStatementValue(conn, pstmtTransactionEntry, columnIndex++, tvs.tbl, tvs.fn(i), obj);
				}

				if (dbTableInfo.hasBinTable() && transEntry.hasMessage())
				{
					String sqlStatementForBINTable = sqlStatementBinTable.toString();
					pstmtBinTable = JDBCUtil.fetchPreparedStatement(conn, sqlStatementForBINTable);
					JDBCUtil.setFetchSize(pstmtBinTable);
					// Parameter 1 is the sequence value set in
					// createSQLStatementForTransactionTable; it is 0 if the table has no bin
					// index.
					pstmtBinTable.setLong(1, nextSeqNumber);
					Object rawMessage = transEntry.getMessage();
					compressBinMessage(rawMessage, conn, pstmtBinTable, 2, "", "", trash);
				}
				return trash;
			}

			private void prepareStmtForAuxBinTables(String auxBinTableName) throws B2BException
			{
				try
				{
					sqlStatementForAuxBinTable = new StringBuffer("insert into " + auxBinTableName + "("); //$NON-NLS-1$ //$NON-NLS-2$
					sqlStatementForAuxBinTable.append(com.tibco.ax.fw.db.TransactionEntry.BININDEX + "," + com.tibco.ax.fw.db.TransactionEntry.BINVALUE + ","
							+ com.tibco.ax.fw.db.TransactionEntry.BIN_COMPRESS);
					sqlStatementForAuxBinTable.append(") values (?,?,?)"); //$NON-NLS-1$ //$NON-NLS-2$
					pstmtForAuxBinTable = JDBCUtil.fetchPreparedStatement(conn, sqlStatementForAuxBinTable.toString());
				}
				catch (Exception ex)
				{
					throw new B2BException("Error creating AUX BIN entry for " + auxBinTableName + " table. ", ex);
				}
			}

			public long update(TransactionContext context, TransactionEntry transEntry) throws Exception
			{
				// The main row goes in before the bin row. Both carry the same key and are
				// committed together by execute.
				pstmtTransactionEntry.executeUpdate();
				if (pstmtBinTable != null)
					pstmtBinTable.executeUpdate();
				List trash = new ArrayList();
				try
				{
					// Same aux loop as in dispatchedLog, except that empty table and column names
					// are passed to the binder.
					if (transEntry.hasAuxBinEntries())
					{
						Enumeration auxTableNames = transEntry.getAuxBinTableNames();
						Object auxBinValue;
						while (auxTableNames.hasMoreElements())
						{
							String auxBinTableName = (String) auxTableNames.nextElement();
							auxBinValue = transEntry.getAuxBinValue(auxBinTableName);
							if (auxBinValue == null)
								continue;
							prepareStmtForAuxBinTables(auxBinTableName);
							pstmtForAuxBinTable.setLong(1, nextSeqNumber);
							compressBinMessage(auxBinValue, conn, pstmtForAuxBinTable, 2, "", "", trash);
							pstmtForAuxBinTable.executeUpdate();

							try
							{
								JDBCUtil.releasePreparedStatement(pstmtForAuxBinTable);
								pstmtForAuxBinTable = null;
							}
							catch (SQLException se)
							{
							}

						}
					}
				}

				finally
				{
					JDBCUtil.cleanTrash(trash);
				}

				// When hasBinIndex holds, getBinIndex is the value set from the sequence during
				// prepareStatements.
				return dbTableInfo.hasBinIndex() ? transEntry.getBinIndex().longValue() : 0;
			}

			public void closeStatements() throws Exception
			{
				if (pstmtTransactionEntry != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtTransactionEntry);
					}
					catch (SQLException se)
					{
					}
				}
				if (pstmtBinTable != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtBinTable);
					}
					catch (SQLException se)
					{
					}
				}
				if (pstmtForAuxBinTable != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtForAuxBinTable);
					}
					catch (SQLException se)
					{
					}
				}
			}
		};
		// No context is passed, so prepareStatements builds its statements from the entry alone.
		return updater.execute(null, transEntry);
	}

	// Create a database transaction.
	public BCDBTransaction startTransaction() throws B2BException
	{
		// make sure the pool is created
		checkDBConnectionPool();

		// The transaction keeps a pooled connection until closeTransaction or
		// closeTransactionWithoutCommit gives it back.
		BCDBTransaction bcTrans = new BCDBTransaction(getDBConnection());
		return bcTrans;
	}

	// Close the database transaction.
	public void closeTransaction(BCDBTransaction trans) throws B2BException
	{
		if (trans != null)
		{
			try
			{
				// The connection returns to the pool in finally even when close throws.
				trans.close();
			}
			finally
			{
				freeDBConnection(trans.getConnectionEntry());
			}
		}
	}

	// Close the database transaction without commit
	public void closeTransactionWithoutCommit(BCDBTransaction trans) throws B2BException
	{
		if (trans != null)
		{
			try
			{
				// Rolls back, then returns the connection in finally even when the rollback
				// throws.
				trans.rollBack();
			}
			finally
			{
				freeDBConnection(trans.getConnectionEntry());
			}
		}
	}

	// Build a SQL select string with given details
	public String buildSQLQueryString(Vector selectColumnNames, String tableName, Criteria whereClause, ArrayList whereClauseValues)
			throws B2BException
	{
		String resultSQLQueryString = null;

		// A null list is an error, while an empty list means select *.
		if (selectColumnNames == null)
			throw new B2BException("Invalid select columns. Cannot create sql string.");
		if (tableName == null || tableName.length() == 0)
			throw new B2BException("Invalid table name. Cannot create sql string.");

		// build select clause
		StringBuffer sqlBuffer = new StringBuffer();
		// Example: columns ["A","B"], table T and no criteria give " select A , B  from T".
		if (selectColumnNames.size() == 0)
		{
			sqlBuffer.append(" select * "); //$NON-NLS-1$
		}
		else
		{
			sqlBuffer.append(" select "); //$NON-NLS-1$
			Enumeration enumSelect = selectColumnNames.elements();
			boolean firstColumn = true;
			while (enumSelect.hasMoreElements())
			{
				String columnName = (String) enumSelect.nextElement();
				if (!firstColumn)
				{
					sqlBuffer.append(" , "); //$NON-NLS-1$
				}
				else
					firstColumn = false;
				sqlBuffer.append(columnName);
			}
		}

		// build from clause
		sqlBuffer.append("  from " + tableName); //$NON-NLS-1$

		// build where clause
		if (whereClause != null)
		{
			sqlBuffer.append(" where "); //$NON-NLS-1$
			// buildWhereClause adds the values for its placeholders to whereClauseValues in order;
			// the caller binds them later.
			sqlBuffer.append(whereClause.buildWhereClause(whereClauseValues));
		}

		resultSQLQueryString = sqlBuffer.toString();
		return resultSQLQueryString;
	}

	// Create a prepared statement
	public PreparedStatement createStatement(BCDBTransaction bcTrans, String sqlString) throws B2BException
	{
		// SQL Check: No need to check this as it may be an sql statement to do other work

		PreparedStatement pstmt;
		Connection conn = bcTrans.getConnection();

		try
		{
			// Locks the connection like DBUpdater and DBQueryMaker do, so preparing a statement
			// does not interleave with their use of it.
			synchronized (conn)
			{
				pstmt = JDBCUtil.fetchPreparedStatement(conn, sqlString);
			}
		}
		catch (Exception e)
		{
			throw new B2BException("Error preparing SQL statement - " + sqlString, e); //$NON-NLS-1$
		}
		return pstmt;
	}

	// Close a statement.
	public void closeStatement(final BCDBTransaction bcTrans, final PreparedStatement stmt) throws B2BException
	{
		// Any failure, such as an already closed connection, is swallowed so cleanup code can call
		// this unconditionally.
		try
		{
			Connection conn = bcTrans.getConnection();
			if (conn == null)
			{
				JDBCUtil.releasePreparedStatement(stmt);
			}
			else
			{
				synchronized (conn)
				{
					JDBCUtil.releasePreparedStatement(stmt);
				}
			}
		}
		catch (Exception e)
		{
			// If connection is already closed,just don't do anything
		}
	}

	// execute a statement and return the result in a Vector
	public Vector executeQueryStatement(final PreparedStatement pstmt, final ArrayList criteriaValues) throws B2BException
	{
		// The rows come back as Hashtables keyed by column name, built by executeForVector through
		// the methods below.
		DBQueryMaker queryMaker = new DBQueryMaker()
		{
			public void closeStatements() throws B2BException
			{
				// The caller's statement is closed after the query, so it cannot be executed
				// again.
				if (pstmt != null)
				{
					try
					{
						pstmt.close();
					}
					catch (Exception e)
					{
					}
				}
			}

			public Object createTransactionObject() throws B2BException
			{
				return new Hashtable();
			}

			public void setTransObjectValue(Object transEntryObject, String columnName, Object columnValue)
			{
				((Hashtable) transEntryObject).put(columnName, columnValue);
			}

			public void query() throws Exception
			{
				// A null list binds nothing and runs the statement as it is.
				if (criteriaValues != null)
				{
					ListIterator columnValuesIterator = criteriaValues.listIterator();
					int columnIndex = 1;
					while (columnValuesIterator.hasNext())
					{
						Object obj = columnValuesIterator.next();
						JDBCUtil.setStatementValue(conn, pstmt, columnIndex++, "", "", obj);
					}
				}
				this.result = executeForVector(pstmt);
			}
		};
		try
		{
			queryMaker.execute();
		}
		catch (Exception e)
		{
			throw new B2BException("Error executing query ", e);
		}
		// A null result, for example when bEmptyJDBCInfo skipped the query, is returned as an
		// empty Vector.
		return (queryMaker.result == null) ? new Vector() : (Vector) queryMaker.result;
	}

	// execute a statement within database transaction and return the result in a Vector
	public Vector executeTransactionQueryStatement(BCDBTransaction bcTrans, PreparedStatement pstmt, ArrayList criteriaValues) throws B2BException
	{
		ResultSet resultSet = null;
		try
		{
			// This B2BException is caught by the generic handler below and wrapped again as "Error
			// executing transaction.".
			if (bcTrans == null || bcTrans.isValid() == false)
			{
				throw new B2BException("Invalid database transaction.");
			}
			// criteriaValues must be non-null; an empty list binds nothing.
			ListIterator columnValuesIterator = criteriaValues.listIterator();
			int columnIndex = 1;
			while (columnValuesIterator.hasNext())
			{
				Object obj = columnValuesIterator.next();
				JDBCUtil.setStatementValue(bcTrans.getConnection(), pstmt, columnIndex++, "", "", obj); //$NON-NLS-1$
			}

			resultSet = pstmt.executeQuery();
			ResultSetMetaData md = resultSet.getMetaData();
			int columnCount = md.getColumnCount();
			Vector result = new Vector();
			while (resultSet.next())
			{
				Hashtable rowEntry = new Hashtable();
				for (int i = 1; i <= columnCount; ++i)
				{

					int type = md.getColumnType(i);
					Object v;
					// Binary columns are read fully into byte arrays unless the type matches
					// "DBMS:cloudscape". Other values go through the timestamp and number
					// normalizers, the same conversions executeForVector applies.
					if ((JDBCUtil.isDB(mDBType, "DBMS:cloudscape") == false) && JDBCUtil.isBinary(type))
					{
						InputStream is = resultSet.getBinaryStream(i);
						byte[] buf = JDBCUtil.stream2bytes(is);
						v = buf;
					}
					else
					{
						v = resultSet.getObject(i);
						v = JDBCUtil.handleOracleTS(v);
						v = JDBCUtil.handleMySQLTS(v);
						v = JDBCUtil.normalizeNumber(v);
					}
					// Hashtable rejects null values, so null columns are left out of the row map.
					if (v != null)
						rowEntry.put(md.getColumnName(i), v);
				}
				result.addElement(rowEntry);
			}
			return (result);
		}
		catch (SQLException sqle)
		{
			// if "bad" connection exceptions, wrap into BadDBConnectionException for the upper layers
			if (DBConnectionPoolManager.isBadConnection(sqle) || DBConnectionPoolManager.isBadConnection(mDBType, bcTrans.getConnection()))
			{
				// For a bad connection, the connection is freed as bad and the transaction
				// invalidated, so later calls on it fail the isValid check.
				// BadDBConnectionException tells upper layers to begin again with a new
				// transaction.
				freeBadDBConnection(bcTrans.getConnectionEntry());
				bcTrans.invalidate();
				throw new BadDBConnectionException(sqle);
			}
			else
			{
				throw new B2BException("Error executing transaction.", sqle);
			}
		}
		catch (Exception ex)
		{
			throw new B2BException("Error executing transaction.", ex);

		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	// execute a statement and return the number of rows affected
	public long executeStatement(final PreparedStatement stmt, final ArrayList criteriaValues) throws B2BException
	{
		// Runs the caller's statement inside execute's commit and retry flow. closeStatements is
		// empty, so the statement stays open for the caller to close.
		DBUpdater updater = new DBUpdater()
		{
			public void closeStatements() throws Exception
			{
			}
			public long update(TransactionContext context, TransactionEntry auditEntry) throws Exception
			{
				return stmt.executeUpdate();
			}
			public List prepareStatements(TransactionContext context, TransactionEntry transEntry) throws B2BException
			{
				try
				{
					ListIterator columnValuesIterator = criteriaValues.listIterator();
					int columnIndex = 1;
					while (columnValuesIterator.hasNext())
					{
						Object obj = columnValuesIterator.next();
						JDBCUtil.setStatementValue(conn, stmt, columnIndex++, "", "", obj);
					}
				}
				catch (Exception ex)
				{
					throw new B2BException("Error updating record in Transaction table.", ex);
				}
				return null;
			}
		};
		long rowCount = 0;
		try
		{
			// Retries happen inside execute. Any B2BException it throws is wrapped once more here.
			rowCount = updater.execute(null, null);
		}
		catch (B2BException e)
		{
			throw new B2BException("Error executing statment. ", e);
		}
		return (rowCount);
	}

	// execute a statement within database transaction and return the number of rows affected
	public long executeTransactionStatement(BCDBTransaction bcTrans, PreparedStatement stmt, ArrayList criteriaValues) throws B2BException
	{
		try
		{
			if (bcTrans == null || bcTrans.isValid() == false)
			{
				throw new B2BException("Invalid transaction.");
			}
			ListIterator columnValuesIterator = criteriaValues.listIterator();
			int columnIndex = 1;
			while (columnValuesIterator.hasNext())
			{
				Object obj = columnValuesIterator.next();
				JDBCUtil.setStatementValue(bcTrans.getConnection(), stmt, columnIndex++, "", "", obj);
			}

			long rowCount = stmt.executeUpdate();
			return (rowCount);
		}
		catch (SQLException sqle)
		{
			// rollback if necessary
			try
			{
				// Rolls back only when auto-commit is off. A failed rollback is traced but does
				// not replace the original error.
				if (bcTrans.getConnection().getAutoCommit() == false)
					bcTrans.getConnection().rollback();
			}
			catch (Exception exx)
			{
				TracerFactory.getTracer().error("Fail to rollback DB update, message : " + exx.getMessage());
				TracerFactory.getTracer().error(exx);
			}

			// if "bad" connection exceptions, wrap into BadDBConnectionException for the upper layers
			if (mDBType != null && !DBConnectionPoolManager.isBadConnection(sqle)
					&& !DBConnectionPoolManager.isBadConnection(mDBType, bcTrans.getConnection()))
			{
				throw new B2BException("Error executing transaction.", sqle);
			}

			// Reached when mDBType is null or the pool manager classes the error as a bad
			// connection; only other SQL errors take the plain B2BException above. Non-SQL
			// exceptions, such as the invalid-transaction one, are not caught here and propagate
			// unchanged.
			freeBadDBConnection(bcTrans.getConnectionEntry());
			bcTrans.invalidate();
			throw new BadDBConnectionException(sqle);
		}
	}

	// retrieve a TransactionContext from db with criteria
	public Vector retrieveTransactionContext(Criteria criteria) throws B2BException
	{
		// An empty column vector means select *, and -1 (ALL_ENTRIES) means no row cap.
		return retrieveTransactionContext(criteria, new Vector(), -1);
	}

	// retrieve a TransactionContext from db with criteria and at most maxRecordsToRetrieve entries
	public Vector retrieveTransactionContext(Criteria criteria, Vector selectColumnNames) throws B2BException
	{
		return retrieveTransactionContext(criteria, selectColumnNames, -1);
	}

	// retrieve a TransactionContext from db with criteria and at most maxRecordsToRetrieve entries
	public Vector retrieveTransactionContext(Joins joins, Vector selectColumnNames, int maxEntries) throws B2BException
	{
		return retrieveTransactionContext(joins, selectColumnNames, maxEntries, 0);
	}

	// retrieve a TransactionContext from db with criteria and at most maxRecordsToRetrieve entries
	public Vector retrieveTransactionContext(Joins joins, Vector selectColumnNames, int maxEntries, int hint) throws B2BException
	{
		final TwoWayMap columnMapper;
		// Hint 1 aliases each selected column as mapcolN, and executeForVector maps the result
		// names back to the requested ones.
		if (hint == 1)
		{
			columnMapper = createColumnMapper(selectColumnNames);
		}
		else
		{
			columnMapper = null;
		}

		StringBuffer selectBuffer = new StringBuffer();
		selectBuffer.append(selectString(selectColumnNames, columnMapper));

		ArrayList columnValues = new ArrayList();
		// joins.build supplies everything after "from " and adds its bound values to columnValues
		// in placeholder order.
		selectBuffer.append(joins.build(columnValues));
		final String select = selectBuffer.toString();
		final DbAccess dbAccessRef = this;
		// Use anonymous class with DBQueryMaker for execution of query
		DBQueryMaker queryMaker = new DBQueryMaker()
		{
			Statement stmt;
			public void closeStatements() throws B2BException
			{
				if (stmt != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(stmt);
					}
					catch (SQLException se)
					{
					}
				}
			}

			public Object createTransactionObject() throws B2BException
			{
				try
				{
					TransactionContext transContextObject = (TransactionContext) DbAccessFactory.createTransactionContext(dbAccessName);
					transContextObject.setDbAccess(dbAccessRef);
					transContextObject.changeState(); // to assign values from record set
					return transContextObject;
				}
				catch (B2BException be)
				{
					throw new B2BException("Error retrieve TransactionContext.", be);
				}
			}

			public void setTransObjectValue(Object transContextObject, String columnName, Object columnValue)
			{
				TransactionContext transContext = (TransactionContext) transContextObject;
				// The context ID column is matched ignoring case and goes to setContextID, so its
				// value must come back as a String. Every other column becomes a summary field.
				if (columnName.equalsIgnoreCase(transContext.getContextIDFieldName()))
				{
					transContext.setContextID((String) columnValue);
				}
				else
				{
					transContext.setSummaryField(columnName, columnValue);
					transContext.changeState(); // to assign values from record set
				}
			}
			public void query() throws Exception
			{
				// sqlStr also appears in error messages, so it is set before anything can fail.
				sqlStr = JDBCUtil.updateHint(mDBType, select);
				if (columnValues == null)
				{
					stmt = conn.createStatement();
					JDBCUtil.setFetchSize(stmt);
				}
				else
				{
					PreparedStatement pstmt = JDBCUtil.fetchPreparedStatement(conn, sqlStr);
					ListIterator columnValuesIterator = columnValues.listIterator();
					int columnIndex = 1;
					while (columnValuesIterator.hasNext())
					{
						Object obj = columnValuesIterator.next();
						JDBCUtil.setStatementValue(conn, pstmt, columnIndex++, "", "", obj);
					}
					stmt = pstmt;
				}
				// Passing columnMapper lets executeForVector turn the mapcolN aliases back into
				// the requested column names.
				this.result = executeForVector(stmt, columnMapper);
			}
		};
		queryMaker.setMaxEntries(maxEntries);
		queryMaker.execute();

		return queryMaker.result == null ? new Vector() : (Vector) queryMaker.result;
	}

	// retrieve a TransactionContext from db with criteria
	public Vector retrieveTransactionContext(String dbName, Criteria criteria, Vector selectColumnNames, int maxEntries) throws B2BException
	{
		return retrieveTransactionContext(dbName, criteria, selectColumnNames, 0, maxEntries);
	}

	// retrieve a TransactionContext from db with criteria
	public Vector retrieveTransactionContext(Criteria criteria, Vector selectColumnNames, int maxEntries) throws B2BException
	{
		return retrieveTransactionContext(criteria, selectColumnNames, 0, maxEntries);
	}

	public Vector retrieveTransactionContext(Criteria criteria, Vector selectColumnNames, int startRow, int maxEntries) throws B2BException
	{
		return retrieveTransactionContext(dbAccessName, criteria, selectColumnNames, startRow, maxEntries);
	}

	// retrieve a TransactionContext from db with criteria and at most maxEntries entries with option to skip number of entries.
	public Vector retrieveTransactionContext(final String dbName, Criteria criteria, Vector selectColumnNames, final int startRow, final int maxEntries)
			throws B2BException
	{
		// Table info comes from dbName, which may differ from this instance's access name.
		DbAccessFactory.DBTableInfo dbTableInfo = DbAccessFactory.getDBTableInfo(dbName);

		// build select clause
		StringBuffer selectBuffer = new StringBuffer();
		selectBuffer.append(selectString(selectColumnNames));
		// build from clause
		String tableName = dbTableInfo.getTablename();
		selectBuffer.append(tableName);
		// The NOLOCK hint, whose text depends on mDBType, is placed right after the table name and
		// before any where clause.
		JDBCUtil.appendNOLOCKHint(mDBType, selectBuffer);

		// need to build where clause (if any)
		ArrayList columnValues = new ArrayList();
		// criteria must be non-null. A blank where clause adds no where keyword, so every row is
		// selected.
		String where = criteria.buildWhereClause(columnValues);
		if (where != null && where.trim().length() > 0)
		{
			selectBuffer.append(" where "); //$NON-NLS-1$
			selectBuffer.append(where);
		}

		final String select = selectBuffer.toString();
		final DbAccess dbAccessRef = this;
		// Use anonymous class with DBQueryMaker for execution of query
		DBQueryMaker queryMaker = new DBQueryMaker()
		{
			Statement stmt;
			public void closeStatements() throws B2BException
			{
				if (stmt != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(stmt);
					}
					catch (SQLException se)
					{
					}
				}
			}

			public Object createTransactionObject() throws B2BException
			{
				try
				{
					TransactionContext transContextObject = (TransactionContext) DbAccessFactory.createTransactionContext(dbName);
					transContextObject.setDbAccess(dbAccessRef);
					transContextObject.changeState(); // to assign values from record set
					return transContextObject;
				}
				catch (B2BException be)
				{
					throw new B2BException("Error retrieve TransactionContext.", be);
				}
			}

			public void setTransObjectValue(Object transContextObject, String columnName, Object columnValue)
			{
				TransactionContext transContext = (TransactionContext) transContextObject;
				if (columnName.equalsIgnoreCase(transContext.getContextIDFieldName()))
				{
					transContext.setContextID((String) columnValue);
				}
				else
				{
					transContext.setSummaryField(columnName, columnValue);
					transContext.changeState(); // to assign values from record set
				}
			}
			public void query() throws Exception
			{
				sqlStr = JDBCUtil.updateHint(mDBType, select);
				if (columnValues == null)
				{
					stmt = conn.createStatement();
					JDBCUtil.setFetchSize(stmt);
				}
				else
				{
					PreparedStatement pstmt = JDBCUtil.fetchPreparedStatement(conn, sqlStr);
					ListIterator columnValuesIterator = columnValues.listIterator();
					int columnIndex = 1;
					while (columnValuesIterator.hasNext())
					{
						Object obj = columnValuesIterator.next();
						JDBCUtil.setStatementValue(conn, pstmt, columnIndex++, "", "", obj);
					}
					stmt = pstmt;
				}
				this.result = executeForVector(stmt);
			}
		};
		// Skipped rows count toward the statement's row cap. startRow 20 with maxEntries 10 caps
		// the statement at 30 rows and returns rows 21 to 30.
		queryMaker.setStartIndex(new Long(startRow));
		queryMaker.setMaxEntries(maxEntries);
		queryMaker.execute();
		return queryMaker.result == null ? new Vector() : (Vector) queryMaker.result;
	}

	// retrieve all TransactionEntry records for a given TransactionContext from db. If the TransactionContext is valid,
	// it will be set to TransactionEntry. To save memory, if the TransactionContext is
	// not needed for the retrieved TransactionEntry set, or the caller does't have a valid
	// TransactionContext for use, null should be passed for the parameter context.
	public Vector retrieveTransactionEntry(TransactionContext context) throws B2BException
	{
		return retrieveTransactionEntry(context, null);
	}

	// retrieve TransactionEntry records for a TransactionContext contextID. If the
	// TransactionContext is valid, it will be set to TransactionEntry. To save memory,
	// if the TransactionContext is not needed for the retrieved TransactionEntry set,
	// or the caller does't have a valid TransactionContext for use, null should be
	// passed for the parameter context.
	public Vector retrieveTransactionEntry(TransactionContext context, Vector selectColumnNames) throws B2BException
	{
		return retrieveTransactionEntry(context, selectColumnNames, null);
	}

	// Retrieve all TransactionEntry records for a TransactionContext from db with given criteria.
	// If the TransactionContext is valid, it will be set to TransactionEntry. To save memory,
	// if the TransactionContext is not needed for the retrieved TransactionEntry set,
	// or the caller does't have a valid TransactionContext for use, null should be
	// passed for the parameter context.
	public Vector retrieveTransactionEntry(TransactionContext context, Vector selectColumnNames, Criteria criteria) throws B2BException
	{
		// make sure to add the context id field in criteria list though it may not
		// explicitly appear in it
		if (context != null)
		{
			// A context-ID condition is added so only this context's entries come back; existing
			// criteria receive it through addCondition.
			Condition condition = new Condition(context.getContextIDFieldName(), 0, context.getContextID());

			if (criteria == null)
			{
				criteria = new Criteria(condition);
			}
			else
			{
				// add the context id condition so that only details for the current
				// context are obtained.
				criteria.addCondition(1, condition);
			}
		}

		// set the context to each retrieved TransactionEntry
		Vector transEntryList = retrieveTransactionEntry(criteria, selectColumnNames, -1);

		// set enclosing TransactionContext to all transaction details
		if (context != null)
		{
			// Each entry gets the enclosing context as its summary.
			TransactionEntry transactionDetail;
			for (Enumeration en = transEntryList.elements(); en.hasMoreElements();)
			{
				transactionDetail = (TransactionEntry) en.nextElement();
				transactionDetail.setTransactionSummary(context);
			}
		}
		return transEntryList;
	}

	// Retrieve all TransactionEntry records from db with given criteria. Since
	// the TransactionContext is not specified, the field TransactionSummary in the
	// retrieved TransactionEntry records will be null.
	public Vector retrieveTransactionEntry(Criteria criteria) throws B2BException
	{
		return retrieveTransactionEntry(criteria, null, -1);
	}

	// Retrieve all TransactionEntry records from db with given criteria when the
	// criteria is null. Since the TransactionContext is not specified, the field TransactionSummary in the
	// retrieved TransactionEntry records will be null.
	public Vector retrieveTransactionEntry() throws B2BException
	{
		// A null criteria adds no where clause, so every row of the message table, or of the join,
		// is returned.
		Criteria criteria = null;
		return retrieveTransactionEntry(criteria, null, -1);
	}

	// retrieve TransactionEntry records with given criteria and at most maxRecordsToRetrieve entries
	public Vector retrieveTransactionEntry(String dbName, Criteria criteria, Vector selectColumnNames) throws B2BException
	{
		return retrieveTransactionEntry(dbName, criteria, selectColumnNames, -1, null, null);
	}

	@Deprecated
	public Vector retrieveTransactionEntry(Criteria criteria, Vector selectColumnNames) throws B2BException
	{
		return retrieveTransactionEntry(criteria, selectColumnNames, -1);
	}

	// Retrieve TransactionEntry records with given criteria and at most maxRecordsToRetrieve entries
	public Vector retrieveTransactionEntry(Criteria criteria, Vector selectColumnNames, int maxRecordsToRetrieve) throws B2BException
	{
		return retrieveTransactionEntry(criteria, selectColumnNames, maxRecordsToRetrieve, null);
	}

	// Retrieve TransactionEntry records with given criteria and at most maxRecordsToRetrieve entries
	public Vector retrieveTransactionEntry(Criteria criteria, Vector selectColumnNames, int maxRecordsToRetrieve, String hintView) throws B2BException
	{
		return retrieveTransactionEntry(criteria, selectColumnNames, maxRecordsToRetrieve, hintView, null);
	}

	// Retrieve TransactionEntry records with given criteria and at most maxRecordsToRetrieve entries
	@Deprecated
	public Vector retrieveTransactionEntry(Criteria criteria, Vector selectColumnNames, int maxRecordsToRetrieve, String hintView, Long startIndex)
			throws B2BException
	{
		return retrieveTransactionEntry(dbAccessName, criteria, selectColumnNames, maxRecordsToRetrieve, hintView, startIndex);
	}

	// Retrieve TransactionEntry records with given criteria and at most maxRecordsToRetrieve entries
	public Vector retrieveTransactionEntry(final String dbName, Criteria criteria, final Vector selectColumnNames, final int maxRecordsToRetrieve,
			String hintView, final Long startIndex) throws B2BException
	{
		final DbAccessFactory.DBTableInfo dbTableInfo = DbAccessFactory.getDBTableInfo(dbName);

		// build select clause
		StringBuffer selectBuffer = new StringBuffer();
		selectBuffer.append(selectString(selectColumnNames));
		final ArrayList columnValues = new ArrayList();
		// A hint view replaces mJoins on the instance, so the chosen join stays in force for later
		// calls and for the column-metadata load.
		if (hintView != null)
			mJoins = DbAccessFactory.getJoins(hintView);
		// With joins, criteria follow " and ", so the join text must already end with a where
		// condition.
		if (mJoins != null)
		{
			selectBuffer.append(mJoins.build(columnValues));
			if (criteria != null)
			{
				selectBuffer.append(" and ");
				selectBuffer.append(criteria.buildWhereClause(columnValues));
			}
		}
		else
		{
			// build from clause
			String tableName = dbTableInfo.getMessageTablename();
			// Without a message table the entries are read from the main table.
			if (tableName == null)
				tableName = dbTableInfo.getTablename();
			selectBuffer.append(tableName);
			JDBCUtil.appendNOLOCKHint(mDBType, selectBuffer);

			// build where clause
			if (criteria != null)
			{
				selectBuffer.append(" where ");
				selectBuffer.append(criteria.buildWhereClause(columnValues));
			}

		}
		final String select = selectBuffer.toString();
		// When the system property bc.repo.db.sql.log is "true", ignoring case, the final SQL is
		// traced at debug level.
		if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
		{
			TracerFactory.getTracer().debug("SQL : " + select);
		}

		final DbAccess dbAccessRef = this;
		// Use anonymous class with DBQueryMaker for execution of query
		DBQueryMaker queryMaker = new DBQueryMaker()
		{
			Statement stmt;
			public void closeStatements() throws B2BException
			{
				if (stmt != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(stmt);
					}
					catch (SQLException se)
					{
					}
				}
			}

			public Object createTransactionObject() throws B2BException
			{
				try
				{
					// When the factory cannot build the configured entry class, a
					// LogViewTransactionDetail takes its place, so rows still come back.
					TransactionEntry transEntry = (TransactionEntry) DbAccessFactory.createTransactionEntry(dbName);
					transEntry.setDbAccess(dbAccessRef);
					return transEntry;
				}
				catch (B2BException be)
				{
					TransactionEntry transEntry = new LogViewTransactionDetail(dbName);
					transEntry.setDbAccess(dbAccessRef);
					return transEntry;
				}
			}

			public void setTransObjectValue(Object transEntryObject, String columnName, Object columnValue)
			{
				((TransactionEntry) transEntryObject).setTransactionEntryField(columnName, columnValue);
			}

			public void query() throws Exception
			{
				// Loaded at most once per instance and only for join queries. A failed load is
				// traced and leaves mColumnsForUpdate null, so the next query tries again.
				if (mJoins != null && mColumnsForUpdate == null)
				{
					Vector columnNames = new Vector();
					ResultSet rs = null;
					try
					{
						DatabaseMetaData dmd = conn.getMetaData();
						// when the pattern parameters are null the getColumns call is quite heavy
						rs = dmd.getColumns(null, null, dbTableInfo.getTablename(), null);
						while (rs.next())
						{
							Object nextItem = rs.getObject(DB_METADATA_COL_NAME_POS);
							// Removing before adding keeps each name once, at its last position.
							// Repeats are possible because getColumns with null catalog and schema
							// patterns can match tables of the same name in several schemas.
							columnNames.remove(nextItem);
							columnNames.add(nextItem);
						}
						mColumnsForUpdate = columnNames;
					}
					catch (Exception e)
					{
						TracerFactory.dft().trace(e);
					}
					finally
					{
						if (rs != null)
						{
							try
							{
								rs.close();
							}
							catch (Exception ex)
							{
							}
						}
					}

				}
				sqlStr = JDBCUtil.updateHint(mDBType, select);
				if (columnValues == null)
				{
					stmt = conn.createStatement();
					// The cap counts skipped rows as well. executeForVector sets the same value
					// again when maxRecordsToRetrieve is positive.
					if (startIndex != null && maxRecordsToRetrieve > 0)
					{
						stmt.setMaxRows(startIndex.intValue() + maxRecordsToRetrieve);
					}
					JDBCUtil.setFetchSize(stmt);
				}
				else
				{
					PreparedStatement pstmt = JDBCUtil.fetchPreparedStatement(conn, sqlStr);
					if (startIndex != null && maxRecordsToRetrieve > 0)
					{
						pstmt.setMaxRows(startIndex.intValue() + maxRecordsToRetrieve);
					}
					ListIterator columnValuesIterator = columnValues.listIterator();
					int columnIndex = 1;
					while (columnValuesIterator.hasNext())
					{
						Object obj = columnValuesIterator.next();
						JDBCUtil.setStatementValue(conn, pstmt, columnIndex++, "", "", obj);
					}
					stmt = pstmt;
				}
				this.result = executeForVector(stmt);
			}

		};
		queryMaker.setMaxEntries(maxRecordsToRetrieve);
		queryMaker.setStartIndex(startIndex);

		queryMaker.execute();
		return queryMaker.result == null ? new Vector() : (Vector) queryMaker.result;
	}

	protected boolean wantUpdateBinQueryBreakUp()
	{
		// A subclass returns true to update the bin value in two steps: first select the BININDEX
		// through the subquery, then update the row with exactly that index.
		return false;
	}

	protected TwoWayMap createColumnMapper(Vector v)
	{
		// Example: ["A","B"] maps A to mapcol0 and B to mapcol1, and selectString then emits
		// "select A as mapcol0 , B as mapcol1  from ".
		final TwoWayMap twm = new TwoWayMap();
		for (int i = 0; i < v.size(); i++)
		{
			twm.put(v.get(i), "mapcol" + i);
		}
		return twm;
	}

	/**
	 * Created once at class load, and only when bc.db.syncUpdateColumnsOnMssql is "true" ignoring
	 * case. While it is null, updateColumns and remove(Criteria, boolean) run without this
	 * process-wide lock.
	 */
	private static Object lockUpdateColumns = StringUtils
			.equalsIgnoreCase(System.getProperty("bc.db.syncUpdateColumnsOnMssql", "false"), "true") ? new Object() : null;
	/**
	 * Column name passed to the binder for aux payloads written by dispatchedLog.
	 */
	private static final String BINVAL = "BINVAL";
	
	protected void updateColumns(Criteria criteria, TransactionEntry transEntry) throws B2BException
	{
		// Uses the instance's delete-and-insert setting.
		updateColumns(criteria, transEntry, mbAlwaysDeleteAndInsertOnBinUpdate);
	}

	// Update TransactionContext record with given Criteria
	protected void updateColumns(final Criteria criteria, final TransactionEntry transEntry, final boolean bDeleteAndInsertOnBinUpdate) throws B2BException
	{
		final DbAccessFactory.DBTableInfo dbTableInfo = DbAccessFactory.getDBTableInfo(dbAccessName);
		DBUpdater updater = new DBUpdater()
		{
			private StringBuffer sqlTransaction;
			private PreparedStatement stmtTransaction = null;
			private StringBuffer[] sqlBinUpdate;
			private PreparedStatement[] stmtBinUpdate = null;
			private StringBuffer sqlBinDelete;
			private PreparedStatement stmtBinDelete = null;
			private StringBuffer sqlBinInsert;
			private PreparedStatement stmtBinInsert = null;
			public void closeStatements() throws Exception
			{
				if (stmtBinDelete != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(stmtBinDelete);
						sqlBinDelete = null;
					}
					catch (SQLException se)
					{
					}
				}

				if (stmtTransaction != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(stmtTransaction);
						sqlTransaction = null;
					}
					catch (SQLException se)
					{
					}
				}
				if (stmtBinUpdate != null)
				{
					for (PreparedStatement ps : stmtBinUpdate)
					{
						try
						{
							JDBCUtil.releasePreparedStatement(ps);
						}
						catch (Exception e)
						{
						}
					}
					sqlBinUpdate = null;
				}
				if (stmtBinInsert != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(stmtBinInsert);
						sqlBinInsert = null;
					}
					catch (SQLException se)
					{
					}
				}
			}
			public long update(TransactionContext context, TransactionEntry auditEntry) throws Exception
			{
				// The delete runs before the other statements and is committed together with
				// them.
				if (stmtBinDelete != null && bDeleteAndInsertOnBinUpdate)
				{
					sqlStr = sqlBinDelete.toString();
					stmtBinDelete.executeUpdate();
				}
				// Order: delete the old bin row, update the main row, update the bin value in
				// place, insert the new bin row. All four commit together in execute.
				if (stmtTransaction != null)
				{
					sqlStr = sqlTransaction.toString();
					stmtTransaction.executeUpdate();
				}
				if (stmtBinUpdate != null)
				{
					// One statement is the in-place update with an embedded subquery. Two
					// statements mean the break-up path: statement 1 selects the BININDEX, and the
					// first row it returns is bound as parameter 2 of statement 0.
					if (stmtBinUpdate.length == 1)
					{
						sqlStr = sqlBinUpdate[0].toString();
						stmtBinUpdate[0].executeUpdate();
					}
					else
					{
						sqlStr = sqlBinUpdate[1].toString();
						ResultSet rs = stmtBinUpdate[1].executeQuery();
						if (rs.next())
						{
							stmtBinUpdate[0].setLong(2, rs.getLong(1));
						}
						sqlStr = sqlBinUpdate[0].toString();
						stmtBinUpdate[0].executeUpdate();
						if (rs != null)
						{
							try
							{
								rs.close();
							}
							catch (Exception ignore)
							{
							}
						}

					}
				}
				if (stmtBinInsert != null && bDeleteAndInsertOnBinUpdate)
				{
					sqlStr = sqlBinInsert.toString();
					stmtBinInsert.executeUpdate();
				}
				// Always 0; updateColumns ignores the result.
				return 0;
			}
			public List prepareStatements(TransactionContext context, TransactionEntry transEntry) throws B2BException
			{
				List trash = new ArrayList();
				try
				{
					// doUpdateBin needs a bin table and a message. doUpdateTxn needs at least one
					// entry field.
					boolean doUpdateBin = dbTableInfo.hasBinTable() && transEntry.hasMessage();
					boolean doUpdateTxn = transEntry.getFieldNames().hasMoreElements();
					Long binIndexToDelete = (Long) transEntry.getFieldValue(com.tibco.ax.fw.db.TransactionEntry.BININDEX);
					Long binIndexToInsert = null;
					// Delete-and-insert needs an existing BININDEX to delete. The entry gets a new
					// sequence value and the main-row update is forced so the row points at the
					// new bin row. Without an existing index the code uses the in-place paths.
					if (doUpdateBin && bDeleteAndInsertOnBinUpdate && binIndexToDelete != null)
					{
						nextSeqNumber = JDBCUtil.getNewSequenceNumber(conn, dbTableInfo.getSequenceInfo());
						binIndexToInsert = new Long(nextSeqNumber);
						transEntry.setTransactionEntryField(com.tibco.ax.fw.db.TransactionEntry.BININDEX, binIndexToInsert);
						doUpdateTxn = true;
					}
					if (doUpdateTxn)
					{
						TableValues tvs = createSqlStmtToUpdateTransactionTable(transEntry);
						stmtTransaction = JDBCUtil.fetchPreparedStatement(conn, sqlTransaction.toString());
						int columnIndex = 1;
						for (int i = 0; i < tvs.vsize(); ++i)
						{
							Object obj = tvs.fv(i);
							JDBCUtil.setStatementValue(conn, stmtTransaction, columnIndex++, tvs.tbl, tvs.fn(i), obj);
						}
					}
					if (doUpdateBin)
					{
						/* Updating bin column */
						if (bDeleteAndInsertOnBinUpdate && binIndexToDelete != null)
						{
							// The old row is deleted by its old index and the new row inserted
							// under binIndexToInsert, with the payload bound at 2 and the compress
							// flag at 3.
							createSqlStmtToDeleteBin();
							stmtBinDelete = JDBCUtil.fetchPreparedStatement(conn, sqlBinDelete.toString());
							JDBCUtil.setFetchSize(stmtBinDelete);
							stmtBinDelete.setLong(1, binIndexToDelete);
							createSqlStmtToInsertBin();
							stmtBinInsert = JDBCUtil.fetchPreparedStatement(conn, sqlBinInsert.toString());
							JDBCUtil.setFetchSize(stmtBinInsert);
							stmtBinInsert.setLong(1, binIndexToInsert);
							compressBinMessage(transEntry.getMessage(), conn, stmtBinInsert, 2, "", "", trash);

						}
						else if (!wantUpdateBinQueryBreakUp())
						{
							// The payload is bound at 1. The subquery's criteria values follow
							// from index 2; DBFunction values are skipped because they have no
							// placeholder.
							ArrayList columnValuesForBin = createSqlStmtToUpdateBin(criteria, false);
							stmtBinUpdate = new PreparedStatement[1];
							stmtBinUpdate[0] = JDBCUtil.fetchPreparedStatement(conn, sqlBinUpdate[0].toString());
							JDBCUtil.setFetchSize(stmtBinUpdate[0]);
							compressBinMessage(transEntry.getMessage(), conn, stmtBinUpdate[0], 1, "", "", trash);

							int columnIndex = 2;
							for (Object obj : columnValuesForBin)
							{
								if (obj instanceof DBFunction)
									continue;
								JDBCUtil.setStatementValue(conn, stmtBinUpdate[0], columnIndex++, "", "", obj);
							}
						}
						else
						{
							// Only the first criteria value is bound into the subquery select, so
							// this path expects criteria with a single placeholder.
							ArrayList primaryProp = createSqlStmtToUpdateBin(criteria, true);
							stmtBinUpdate = new PreparedStatement[2];
							stmtBinUpdate[0] = JDBCUtil.fetchPreparedStatement(conn, sqlBinUpdate[0].toString());
							stmtBinUpdate[1] = JDBCUtil.fetchPreparedStatement(conn, sqlBinUpdate[1].toString());
							JDBCUtil.setFetchSize(stmtBinUpdate[0]);
							JDBCUtil.setFetchSize(stmtBinUpdate[1]);
							compressBinMessage(transEntry.getMessage(), conn, stmtBinUpdate[0], 1, "", "", trash);

							JDBCUtil.setStatementValue(conn, stmtBinUpdate[1], 1, "", "", primaryProp.get(0));
						}
					}
				}
				catch (Exception ex)
				{
					throw new B2BException("Error updating record in Transaction table.", ex);
				}
				return trash;
			}
			private TableValues createSqlStmtToUpdateTransactionTable(TransactionEntry transEntry)
			{
				String fieldName;
				String tbl = dbTableInfo.getTablename();
				int numOfColumns = 0;
				TableValues tvs = new TableValues(tbl);
				sqlTransaction = new StringBuffer("update " + tbl); //$NON-NLS-1$
				JDBCUtil.appendROWLOCKHOLDLOCKHint(mDBType, sqlTransaction);
				sqlTransaction.append(" set "); //$NON-NLS-1$
				// The loaded column list, when present, decides which columns can be set. Null
				// values are skipped, so a column cannot be set to NULL here: columns [A,B,C] with
				// A=1 and C=null give "set A = ?".
				Enumeration fieldNames = (mColumnsForUpdate != null) ? mColumnsForUpdate.elements() : transEntry.getFieldNames();
				for (; fieldNames.hasMoreElements();)
				{
					fieldName = (String) fieldNames.nextElement();
					Object fieldValueObj = transEntry.getFieldValue(fieldName);
					if (fieldValueObj == null)
						continue;

					if (numOfColumns > 0)
						sqlTransaction.append(" , "); //$NON-NLS-1$ 
					sqlTransaction.append(fieldName + " = ? "); //$NON-NLS-1$
					numOfColumns++;
					tvs.add(fieldName, fieldValueObj);
				}
				// add where clause
				if (criteria != null)
				{
					sqlTransaction.append("  where "); //$NON-NLS-1$
					// Where values go into the same list as the set values, but without names, so
					// fn returns "" for them: set A, B plus one where value give names [A,B] and
					// values [a,b,w]. A null criteria leaves the update without a where clause.
					sqlTransaction.append(criteria.buildWhereClause(tvs.values()));
				}
				return tvs;
			}

			private ArrayList createSqlStmtToUpdateBin(Criteria criteria, boolean breakUp)
			{
				ArrayList columnValues = new ArrayList();

				if (!breakUp)
				{
					sqlBinUpdate = new StringBuffer[1];
					sqlBinUpdate[0] = new StringBuffer("UPDATE " + dbTableInfo.getBinTablename());
					JDBCUtil.appendROWLOCKHOLDLOCKHint(mDBType, sqlBinUpdate[0]);
					sqlBinUpdate[0].append(" SET ");
					sqlBinUpdate[0].append(com.tibco.ax.fw.db.TransactionEntry.BINVALUE + " = ? WHERE ");
					// Bin rows are found through a subquery that selects BININDEX from the main
					// table with the caller's criteria.
					SubQuery subQuery = new SubQuery(dbTableInfo.getTablename(), com.tibco.ax.fw.db.TransactionEntry.BININDEX, criteria);
					Criteria mainCriteria = new Criteria(com.tibco.ax.fw.db.TransactionEntry.BININDEX, 3, subQuery);
					sqlBinUpdate[0].append(mainCriteria.buildWhereClause(columnValues));
				}
				else
				{
					sqlBinUpdate = new StringBuffer[2];
					sqlBinUpdate[0] = new StringBuffer("UPDATE " + dbTableInfo.getBinTablename());
					JDBCUtil.appendROWLOCKHOLDLOCKHint(mDBType, sqlBinUpdate[0]);
					sqlBinUpdate[0].append(" SET ");
					sqlBinUpdate[0].append(com.tibco.ax.fw.db.TransactionEntry.BINVALUE + " = ? WHERE ").append(com.tibco.ax.fw.db.TransactionEntry.BININDEX)
							.append(" = ?");
					SubQuery subQuery = new SubQuery(dbTableInfo.getTablename(), com.tibco.ax.fw.db.TransactionEntry.BININDEX, criteria);
					// The subquery becomes a statement of its own, and update() runs it first to
					// fetch the index.
					sqlBinUpdate[1] = new StringBuffer(subQuery.buildSubQuery(columnValues));
				}
				return columnValues;
			}
			private void createSqlStmtToDeleteBin()
			{
				sqlBinDelete = new StringBuffer("DELETE FROM " + dbTableInfo.getBinTablename());
				JDBCUtil.appendROWLOCKHOLDLOCKHint(mDBType, sqlBinDelete);
				sqlBinDelete.append(" WHERE BININDEX = ? ");
			}

			private void createSqlStmtToInsertBin()
			{
				sqlBinInsert = new StringBuffer("INSERT INTO " + dbTableInfo.getBinTablename() + "(");
				sqlBinInsert.append(com.tibco.ax.fw.db.TransactionEntry.BININDEX + "," + com.tibco.ax.fw.db.TransactionEntry.BINVALUE + ","
						+ com.tibco.ax.fw.db.TransactionEntry.BIN_COMPRESS);
				sqlBinInsert.append(") values (?,?,?)"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		};

		try
		{
			// Serialized through the static lock only when the type matches Microsoft SQL Server
			// and the system property created the lock.
			if (JDBCUtil.isDB(mDBType, "Microsoft SQL Server") && lockUpdateColumns != null)
				synchronized (lockUpdateColumns)
				{
					updater.execute(null, transEntry);
				}
			else
				updater.execute(null, transEntry);

		}
		catch (B2BException e)
		{
			throw new B2BException("Error updating " + dbTableInfo.getTablename(), e);
		}
	}

	// Remove TransactionContext records with given Criteria
	protected long remove(Criteria criteria) throws B2BException
	{
		// Removes the main rows only and keeps their bin rows.
		return remove(criteria, false);
	}

	// Remove TransactionContext records with given Criteria
	protected long remove(final Criteria criteria, final boolean bDeleteMsg) throws B2BException
	{
		// A null criteria deletes nothing and returns 0 without opening a connection.
		final DbAccessFactory.DBTableInfo dbTableInfo = DbAccessFactory.getDBTableInfo(dbAccessName);

		// check the parameters
		if (criteria == null)
			return 0;
		// create anonymous inner class for execution
		DBUpdater updater = new DBUpdater()
		{
			PreparedStatement pstmtForTransactionTable = null;
			PreparedStatement pstmtForBinTable = null;
			public void closeStatements() throws Exception
			{
				if (pstmtForTransactionTable != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtForTransactionTable);
					}
					catch (SQLException se)
					{
					}
				}
				if (pstmtForBinTable != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtForBinTable);
					}
					catch (SQLException se)
					{
					}
				}
			}

			public static final String DELETE = " DELETE FROM ";
			public static final String WHERE = " WHERE ";
			public long update(TransactionContext context, TransactionEntry transEntry) throws Exception
			{
				int rc = 0;
				if (pstmtForBinTable != null)
					rc = pstmtForBinTable.executeUpdate();
				rc = pstmtForTransactionTable.executeUpdate();
				return rc;
			}

			public List prepareStatements(TransactionContext context, TransactionEntry transEntry) throws Exception
			{
				// delete bin table entries first, through a sub query on the BININDEX, e.g.
				// DELETE FROM TBL_APP_DMSG WHERE BININDEX IN ( SELECT BININDEX FROM TBL_APP_MSG WHERE INTID = '' AND omid_referenceid = '' AND
				// PROTOCOL = '')
				// DELETE FROM TBL_APP_MSG WHERE INTID = '' AND omid_referenceid = '' AND PROTOCOL = ''
				if (dbTableInfo.hasBinTable() && bDeleteMsg)
				{
					// Bin rows go first because they are located through the main table's
					// BININDEX; once the main rows are deleted, the subquery would find nothing.
					String msgTableStmt = DELETE + dbTableInfo.getBinTablename();
					StringBuffer bf = new StringBuffer(msgTableStmt);
					JDBCUtil.appendROWLOCKHOLDLOCKHint(mDBType, bf);
					msgTableStmt = bf.toString();
					SubQuery subQueryForBinTable = new SubQuery(dbTableInfo.getTablename(), com.tibco.ax.fw.db.TransactionEntry.BININDEX, criteria);
					Criteria binTableCriteria = new Criteria(com.tibco.ax.fw.db.TransactionEntry.BININDEX, 3, subQueryForBinTable);

					ArrayList columnValues = new ArrayList();
					sqlStr = msgTableStmt + WHERE + binTableCriteria.buildWhereClause(columnValues);
					pstmtForBinTable = JDBCUtil.fetchPreparedStatement(conn, sqlStr);
					ListIterator columnValuesIterator = columnValues.listIterator();
					int columnIndex = 1;
					while (columnValuesIterator.hasNext())
					{
						Object obj = columnValuesIterator.next();
						JDBCUtil.setStatementValue(conn, pstmtForBinTable, columnIndex++, "", "", obj);
					}
				}

				// now for the transaction summary
				String mainTableStmt = "DELETE FROM " + dbTableInfo.getTablename();
				StringBuffer bf = new StringBuffer(mainTableStmt);
				JDBCUtil.appendROWLOCKHOLDLOCKHint(mDBType, bf);
				mainTableStmt = bf.toString();
				ArrayList columnValues = new ArrayList();
				sqlStr = mainTableStmt + WHERE + criteria.buildWhereClause(columnValues);
				pstmtForTransactionTable = JDBCUtil.fetchPreparedStatement(conn, sqlStr);
				ListIterator columnValuesIterator = columnValues.listIterator();
				int columnIndex = 1;
				while (columnValuesIterator.hasNext())
				{
					Object obj = columnValuesIterator.next();
					JDBCUtil.setStatementValue(conn, pstmtForTransactionTable, columnIndex++, "", "", obj);
				}
				return null;
			}
		};

		long count = 0;
		// Same optional lock as updateColumns.
		if (JDBCUtil.isDB(mDBType, "Microsoft SQL Server") && lockUpdateColumns != null)
			synchronized (lockUpdateColumns)
			{
				count = updater.execute(null, null);
			}
		else
			count = updater.execute(null, null);
		return count;
	}

	// Remove MessageTableCriteria records with given Criteria
	protected long removeMessage(Criteria criteria) throws B2BException
	{
		// A null criteria returns 0. Bin rows are located through the message table and removed
		// before the message rows, for the same reason as in remove. This method uses the ROWLOCK
		// hint and never takes the static lock.
		final DbAccessFactory.DBTableInfo dbTableInfo = DbAccessFactory.getDBTableInfo(dbAccessName);

		// check the parameters
		if (criteria == null)
			return 0;
		// create anonymous inner class for execution
		DBUpdater updater = new DBUpdater()
		{
			PreparedStatement pstmtForMessageTable = null;
			PreparedStatement pstmtForBinTable = null;
			public void closeStatements() throws Exception
			{
				if (pstmtForMessageTable != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtForMessageTable);
					}
					catch (SQLException se)
					{
					}
				}
				if (pstmtForBinTable != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtForBinTable);
					}
					catch (SQLException se)
					{
					}
				}
			}
			public static final String WHERE = " WHERE ";
			public long update(TransactionContext context, TransactionEntry transEntry) throws Exception
			{
				int rc = 0;
				if (pstmtForBinTable != null)
					rc = pstmtForBinTable.executeUpdate();
				// Returns the message-table count; the bin delete count is overwritten.
				rc = pstmtForMessageTable.executeUpdate();
				return rc;
			}

			public List prepareStatements(TransactionContext context, TransactionEntry transEntry) throws Exception
			{
				// delete bin table entries first, through a sub query on the BININDEX, e.g.
				// DELETE FROM TBL_APP_DMSG WHERE BININDEX IN ( SELECT BININDEX FROM TBL_APP_MSG WHERE INTID = '' AND omid_referenceid = '' AND
				// PROTOCOL = '')
				// DELETE FROM TBL_APP_MSG WHERE INTID = '' AND omid_referenceid = '' AND PROTOCOL = ''
				if (dbTableInfo.hasBinTable())
				{
					// Deleted first, while the message rows that the subquery reads still exist.
					String binTableStmt = " DELETE FROM " + dbTableInfo.getBinTablename();
					StringBuffer bf = new StringBuffer(binTableStmt);
					JDBCUtil.appendROWLOCKHint(mDBType, bf);
					binTableStmt = bf.toString();
					SubQuery subQueryForBinTable = new SubQuery(dbTableInfo.getMessageTablename(), com.tibco.ax.fw.db.TransactionEntry.BININDEX, criteria);
					Criteria binTableCriteria = new Criteria(com.tibco.ax.fw.db.TransactionEntry.BININDEX, 3, subQueryForBinTable);

					ArrayList columnValues = new ArrayList();
					sqlStr = binTableStmt + WHERE + binTableCriteria.buildWhereClause(columnValues);
					pstmtForBinTable = JDBCUtil.fetchPreparedStatement(conn, sqlStr);
					ListIterator columnValuesIterator = columnValues.listIterator();
					int columnIndex = 1;
					while (columnValuesIterator.hasNext())
					{
						Object obj = columnValuesIterator.next();
						JDBCUtil.setStatementValue(conn, pstmtForBinTable, columnIndex++, "", "", obj);
					}
				}

				// now for the message table
				String mainTableStmt = "DELETE FROM " + dbTableInfo.getMessageTablename();
				StringBuffer bf = new StringBuffer(mainTableStmt);
				JDBCUtil.appendROWLOCKHint(mDBType, bf);
				mainTableStmt = bf.toString();
				ArrayList columnValues = new ArrayList();
				sqlStr = mainTableStmt + WHERE + criteria.buildWhereClause(columnValues);
				pstmtForMessageTable = JDBCUtil.fetchPreparedStatement(conn, sqlStr);
				ListIterator columnValuesIterator = columnValues.listIterator();
				int columnIndex = 1;
				while (columnValuesIterator.hasNext())
				{
					Object obj = columnValuesIterator.next();
					JDBCUtil.setStatementValue(conn, pstmtForMessageTable, columnIndex++, "", "", obj);
				}
				return null;
			}
		};

		return updater.execute(null, null);
	}

	// Remove TransactionContext records with given Joins
	protected long remove(final Joins joins) throws B2BException
	{
		// check the parameters
		if (joins == null)
			return 0;
		final DbAccessFactory.DBTableInfo dbTableInfo = DbAccessFactory.getDBTableInfo(dbAccessName);

		// create anonymous inner class for execution
		DBUpdater updater = new DBUpdater()
		{
			PreparedStatement pstmtForTransactionTable = null;
			public void closeStatements() throws Exception
			{
				if (pstmtForTransactionTable != null)
				{
					try
					{
						JDBCUtil.releasePreparedStatement(pstmtForTransactionTable);
					}
					catch (SQLException se)
					{
					}
				}
			}

			public static final String DELETE = "DELETE ";
			public static final String FROM = " FROM ";
			public long update(TransactionContext context, TransactionEntry transEntry) throws Exception
			{
				int rc = pstmtForTransactionTable.executeUpdate();
				return rc;
			}
			public List prepareStatements(TransactionContext context, TransactionEntry transEntry) throws Exception
			{
				// MySQL names the target table between DELETE and FROM; other databases get
				// "DELETE  FROM " followed by the join text. getDBType may borrow a connection to
				// learn the type.
				ArrayList columnValues = new ArrayList();
				if (JDBCUtil.isDB(getDBType(), "MySQL"))
					sqlStr = DELETE + dbTableInfo.getTablename() + FROM + joins.build(columnValues);
				else
					sqlStr = DELETE + FROM + joins.build(columnValues);
				pstmtForTransactionTable = JDBCUtil.fetchPreparedStatement(conn, sqlStr);
				ListIterator columnValuesIterator = columnValues.listIterator();
				int columnIndex = 1;
				while (columnValuesIterator.hasNext())
				{
					Object obj = columnValuesIterator.next();
					JDBCUtil.setStatementValue(conn, pstmtForTransactionTable, columnIndex++, "", "", obj);
				}
				return null;
			}
		};
		return updater.execute(null, null);
	}

	// retrieve message from Bin table
	@Deprecated
	public void getBinMessage(TransactionEntry transEntry) throws B2BException
	{
		getBinMessage(dbAccessName, transEntry);
	}

	// retrieve message from Bin table
	public void getBinMessage(final String dbName, TransactionEntry transEntry) throws B2BException
	{
		DbAccessFactory.DBTableInfo dbTableInfo = DbAccessFactory.getDBTableInfo(dbName);
		final TransactionEntry internalTransEntry = transEntry;
		try
		{
			// Without a bin table the entry is returned untouched.
			if (!dbTableInfo.hasBinTable())
			{
				// nothing to do
				return;
			}
			DBQueryMaker queryMaker = new DBQueryMaker()
			{
				// Handed to the returned stream together with the result set, so the stream owns
				// them and this query maker does not close them.
				protected PreparedStatement stmt;

				public void closeStatements() throws B2BException
				{
				}
				public Object createTransactionObject() throws B2BException
				{
					return null;
				}
				public void setTransObjectValue(Object transObject, String columnName, Object columnValue)
				{
				}
				public void query() throws Exception
				{
					StringBuffer select = new StringBuffer();
					select.append("select " + DbAccessFactory.DBTableInfo.BIN_VALUE_COMPRESSED_COLUMN_NAME + " , "
							+ DbAccessFactory.DBTableInfo.BIN_VALUE_COLUMN_NAME + " from ");
					String binTablename = dbTableInfo.getBinTablename();
					select.append(binTablename);
					JDBCUtil.appendNOLOCKHint(mDBType, select);
					select.append(" where " + DbAccessFactory.DBTableInfo.BIN_INDEX_COLUMN_NAME + " =  ? ");

					stmt = JDBCUtil.fetchPreparedStatement(conn, select.toString());
					// The entry must carry a bin index, or the unboxing here fails and is wrapped
					// by the outer catch.
					Long binindexValue = internalTransEntry.getBinIndex();
					stmt.setLong(1, binindexValue.longValue());

					JDBCUtil.setFetchSize(stmt);
					sqlStr = select.toString();
					InputStream messageStream = null;
					String bCompressed = null;
					stmt.execute();
					ResultSet resultSet = stmt.getResultSet();
					if (resultSet.next())
					{
						Blob blob = null;
						// For ACCESS only the value column is read, so bCompressed stays null and
						// the GZIP reader is chosen below. Other types read the flag from column
						// 1; the Oracle branch reads the value through a Blob.
						if (mDBType.equals(DB_TYPE_ACCESS))
						{
							messageStream = resultSet.getBinaryStream(2);
							result = messageStream;
						}
						else
						{
							if (mDBType.equalsIgnoreCase(DB_TYPE_ORACLE))
							{
								bCompressed = resultSet.getString(1);
								blob = resultSet.getBlob(2);
								messageStream = blob.getBinaryStream();
								result = messageStream;
							}
							else
							{
								bCompressed = resultSet.getString(1);
								messageStream = resultSet.getBinaryStream(2);
								result = messageStream;
							}
						}
						if (result != null)
						{
							// Only a non-null flag other than "Y", ignoring case, means plain
							// bytes; "Y" or null selects the GZIP reader. For example, "N" yields
							// BCBinInputStream and "y" yields BCBinZipInputStream.
							if (bCompressed != null && !bCompressed.equalsIgnoreCase("Y"))
							{
								BCBinInputStream stream2 = new BCBinInputStream(messageStream, conn, stmt);
								stream2.setBlob(blob);
								stream2.setResultSet(resultSet);
								result = stream2;
							}
							else
							{
								// Msg is compressed using GZIP
								BCBinZipInputStream stream2 = new BCBinZipInputStream(messageStream, conn, stmt);
								stream2.setBlob(blob);
								stream2.setResultSet(resultSet);
								result = stream2;
							}
							// zip or not, stmt is closed and set as null regardless.
							stmt = null;
						}
					}
					else
					{
						// from the doc for BCBinInputStream, BCBinZipInputStream.
						// if no such entry exists then we will have to close the statement and resultset here. as we would not be using any returned inputstreams
						try
						{
							if (resultSet != null)
								resultSet.close();
							resultSet = null;
						}
						catch (Exception ignore)
						{
						}
						try
						{
							if (stmt != null)
								stmt.close();
							stmt = null;
						}
						catch (Exception ignore)
						{
						}
						result = null;
					}
				}
			};
			queryMaker.execute();

			// When no bin row matched, the entry's message is left unset.
			if (queryMaker.result != null)
				transEntry.setBCBinMessage((IBinInputStream) queryMaker.result);
		}
		catch (Exception e)
		{
			throw new B2BException("Exception while looking up the logged message. ", e);
		}
	}

	// retrieves message from AUX Bin table(s) for the TransactionEntry - these tables belong to the same database as the BIN table for the TransactionContext
	public void getAuxBinMessage(final TransactionEntry transEntry, final String auxTablename) throws B2BException
	{
		DbAccessFactory.DBTableInfo dbTableInfo = DbAccessFactory.getDBTableInfo(dbAccessName);
		// The name is checked against the table info before anything else. The check is outside
		// the try, so this error is not wrapped again, and the name is then placed directly into
		// the SQL text.
		if (dbTableInfo.isAuxTableNameValid(auxTablename) == false)
		{
			throw new B2BException("Invalid AUX table name. Cannot retrieve BIN message");
		}
		final TransactionEntry internalTransEntry = transEntry;
		try
		{
			if (!dbTableInfo.hasAuxTables())
			{
				// nothing to do
				return;
			}
			DBQueryMaker queryMaker = new DBQueryMaker()
			{
				PreparedStatement stmt;

				public void closeStatements() throws B2BException
				{
				}
				public Object createTransactionObject() throws B2BException
				{
					return null;
				}
				public void setTransObjectValue(Object transObject, String columnName, Object columnValue)
				{
				}
				public void query() throws Exception
				{
					StringBuffer select = new StringBuffer();
					select.append("select " + DbAccessFactory.DBTableInfo.BIN_VALUE_COMPRESSED_COLUMN_NAME + " , "
							+ DbAccessFactory.DBTableInfo.BIN_VALUE_COLUMN_NAME + " from ");
					// Same query and stream handling as getBinMessage, against the named aux
					// table; the result is stored under that table name.
					select.append(auxTablename);
					JDBCUtil.appendNOLOCKHint(mDBType, select);
					select.append(" where " + DbAccessFactory.DBTableInfo.BIN_INDEX_COLUMN_NAME + " =  ? ");

					stmt = JDBCUtil.fetchPreparedStatement(conn, select.toString());
					Long binindexValue = internalTransEntry.getBinIndex();
					stmt.setLong(1, binindexValue.longValue());

					JDBCUtil.setFetchSize(stmt);
					sqlStr = select.toString();
					InputStream messageStream;
					String bCompressed = null;
					stmt.execute();
					ResultSet resultSet = stmt.getResultSet();
					if (resultSet.next())
					{
						Blob blob = null;
						if (mDBType.equals(DB_TYPE_ACCESS))
						{
							messageStream = resultSet.getBinaryStream(2);
							result = messageStream;
						}
						else
						{
							if (mDBType.equalsIgnoreCase(DB_TYPE_ORACLE))
							{
								bCompressed = resultSet.getString(1);
								blob = resultSet.getBlob(2);
								messageStream = blob.getBinaryStream();
								result = messageStream;
							}
							else
							{
								bCompressed = resultSet.getString(1);
								messageStream = resultSet.getBinaryStream(2);
								result = messageStream;
							}
						}
						if (result != null)
						{
							if (bCompressed != null && !bCompressed.equalsIgnoreCase("Y"))
							{
								BCBinInputStream stream2 = new BCBinInputStream(messageStream, conn, stmt);
								stream2.setBlob(blob);
								stream2.setResultSet(resultSet);
								result = stream2;
							}
							else
							{
								// Msg is compressed using GZIP
								BCBinZipInputStream stream2 = new BCBinZipInputStream(messageStream, conn, stmt);
								stream2.setBlob(blob);
								stream2.setResultSet(resultSet);
								result = stream2;
							}
							// zip or not, stmt is closed and set as null regardless.
							stmt = null;
						}
					}
					else
					{
						// from the doc for BCBinInputStream, BCBinZipInputStream.
						// if no such entry exists then we will have to close the statement and resultset here. as we would not be using any returned inputstreams
						try
						{
							if (resultSet != null)
								resultSet.close();
							resultSet = null;
						}
						catch (Exception ignore)
						{
						}
						try
						{
							if (stmt != null)
								stmt.close();
							stmt = null;
						}
						catch (Exception ignore)
						{
						}
						result = null;
					}
				}
			};
			queryMaker.execute();
			if (queryMaker.result != null)
				transEntry.setAuxBinTableEntry(auxTablename, queryMaker.result);
		}
		catch (Exception e)
		{
			throw new B2BException("Exception while looking up the logged message. ", e);
		}
	}

	// Inner class for update to tables
	public abstract class DBUpdater
	{
		/**
		 * Last SQL text set by a subclass. It is used only in trace output, error messages and the
		 * DuplicateException text.
		 */
		protected String sqlStr;
		/**
		 * Shared between prepareStatements and update of one updater, so the bin and aux rows get
		 * the sequence value fetched during preparation.
		 */
		protected long nextSeqNumber;
		protected DBConnectionEntry connEntry;
		/**
		 * Set on each attempt in execute. The no-argument execute uses whatever connection is
		 * already stored here.
		 */
		protected Connection conn = null;
		/**
		 * Builds and binds every statement and returns a list of streams to clean, or null. update
		 * then executes them and returns a bin index or row count, and closeStatements releases
		 * them.
		 */
		public abstract List prepareStatements(TransactionContext txtContext, TransactionEntry transEntry) throws Exception;
		public abstract void closeStatements() throws Exception;
		public abstract long update(TransactionContext txtContext, TransactionEntry transEntry) throws Exception;
		public String getSQLStr()
		{
			return sqlStr;
		}
		public long execute(TransactionContext txtContext, TransactionEntry transEntry) throws B2BException
		{
			// With no JDBC info, nothing is written and 0 is returned.
			if (bEmptyJDBCInfo)
				return 0;
			List trash = null;
			long binIndex = 0;
			boolean bAutoCommit = false;
			checkDBConnectionPool();

			// Retry here in case of failure in DB operation to support cases where operation fails temporarily
			int retryIndex = 0;
			Exception ex = null;
			// Each attempt takes a fresh pooled connection. Only the bad-connection branch loops
			// back; success breaks, and duplicates or other errors throw.
			while (retryIndex++ < MAX_RETRY)
			{
				ex = null;
				connEntry = getDBConnection();

				conn = connEntry.getConnection();
				// The connection's lock is held for the whole unit, so code that also synchronizes
				// on it, such as createStatement and closeStatement, cannot use it midway.
				synchronized (conn)
				{
					bAutoCommit = false;
					try
					{
						// Auto-commit is turned off so every statement of the unit commits or
						// rolls back together; finally turns it back on only when it was on
						// before.
						bAutoCommit = conn.getAutoCommit();
						if (bAutoCommit)
							conn.setAutoCommit(false);
						trash = prepareStatements(txtContext, transEntry);
						binIndex = update(txtContext, transEntry);
						conn.commit();
					}
					catch (Exception e)
					{
						String errorMsg = e.getMessage();

						// Reloaded so the duplicate-trace filter below checks the current main
						// table name.
						mDbTableInfo = DbAccessFactory.getDBTableInfo(dbAccessName);

						// Duplicate-key errors are not traced when the message contains one of the
						// listed markers or the main table is one of the two named tables. All
						// other failures are traced together with the SQL.
						if ((e instanceof SQLException) && (JDBCUtil.isDuplicateException(mDBType, ((SQLException) e).getErrorCode()) == true))
						{
							// duplicate key errors on these tables are not traced
							if (!(errorMsg != null
									&& (errorMsg.indexOf("BC_DUP_UNIQUE") != -1 || errorMsg.indexOf("BC_DUP") != -1
											|| errorMsg.indexOf("BC_NR_TRANSACTIONS") != -1 || errorMsg.indexOf("BC_HIBERNATION") != -1
											|| mDbTableInfo.getTablename().equals("BC_NR_TRANSACTIONS") || mDbTableInfo.getTablename().equals("BC_HIBERNATION"))))
							{
								TracerFactory.getTracer().error("Exception happen when access DB, message : " + errorMsg + ". While executing : " + sqlStr);
								TracerFactory.getTracer().error(e);
							}
						}
						else
						{
							TracerFactory.getTracer().error("Exception happen when access DB, message : " + errorMsg + ". While executing : " + sqlStr);
							TracerFactory.getTracer().error(e);
						}

						ex = e;
						// rollback if necessary
						try
						{
							if (conn.getAutoCommit() == false)
								conn.rollback();
						}
						catch (Exception exx)
						{
							TracerFactory.getTracer().error("Fail to rollback DB update, message : " + exx.getMessage());
							TracerFactory.getTracer().error(exx);
						}
						// if "duplicate key" exception
						if (e instanceof SQLException)
						{
							// A duplicate key ends the loop at once: the connection goes back as
							// good and DuplicateException carries the SQL text.
							int ecode = ((SQLException) e).getErrorCode();
							if (JDBCUtil.isDuplicateException(mDBType, ecode))
							{
								freeDBConnection(connEntry);
								DuplicateException dupe = new DuplicateException(sqlStr + "Error: " + e.getMessage(), e);
								throw dupe;
							}
						}
						// if "bad" connection exceptions, release the connection as bad and retry
						if (mDBType == null || DBConnectionPoolManager.isBadConnection(e) || DBConnectionPoolManager.isBadConnection(mDBType, conn))
						{
							// A null mDBType counts as a bad connection. The connection is freed
							// as bad and the loop tries again with a new one; after the third
							// attempt the loop ends and ex is rethrown, wrapped, below.
							freeBadDBConnection(connEntry);
							continue;
						}
						else
						{
							// Any other error returns the connection as good and is rethrown
							// without a retry.
							freeDBConnection(connEntry);

							if (e instanceof B2BException)
							{
								throw (B2BException) e;
							}
							else
							{
								throw new B2BException("While executing: " + sqlStr, e);
							}
						}
					}
					finally
					{
						// Runs on every path, including continue, so the payload streams are
						// closed after update has consumed them.
						JDBCUtil.cleanTrash(trash);
						try
						{
							// Restores auto-commit only when it was on before the unit started.
							if (conn.isClosed() == false && true == bAutoCommit)
								conn.setAutoCommit(bAutoCommit);
						}
						catch (Exception se)
						{
							// Do nothing
						}
						try
						{
							// Statements are released inside the lock after each attempt. An
							// exception thrown here replaces any exception already propagating.
							closeStatements();
						}
						catch (Exception exx)
						{
							throw new B2BException("Error in BC database access.", exx);
						}
					}
				}

				// Reached only after a commit, since every failure path either throws or
				// continues.
				break;
			} // end of while

			// After success the connection goes back to the pool; after the last failed attempt it
			// was already freed as bad.
			if (ex == null)
				freeDBConnection(connEntry);
			if (ex != null)
			{
				throw new B2BException("While executing: " + sqlStr, ex);
			}
			return binIndex;
		}

		// Runs prepareStatements and update on the current connection, without acquiring a connection or committing
		public long execute() throws B2BException
		{
			if (bEmptyJDBCInfo)
				return 0;
			List trash = null;
			long binIndex = 0;
			try
			{
				// Both phases receive nulls, so only subclasses that ignore those arguments suit
				// this path. Nothing is committed, rolled back or released here.
				trash = prepareStatements(null, null);
				binIndex = update(null, null);
			}
			catch (Exception e)
			{
				TracerFactory.getTracer().error("Exception happen when access DB, message : " + e.getMessage() + ". While executing : " + sqlStr);
				TracerFactory.getTracer().error(e);
				if (e instanceof SQLException)
				{
					int ecode = ((SQLException) e).getErrorCode();
					if (JDBCUtil.isDuplicateException(mDBType, ecode))
					{
						DuplicateException dupe = new DuplicateException(sqlStr + "Error: " + e.getMessage());
						throw dupe;
					}
				}
				// if "bad" connection exceptions, wrap into BadDBConnectionException for the upper layers
				if (mDBType == null || DBConnectionPoolManager.isBadConnection(e) || DBConnectionPoolManager.isBadConnection(mDBType, conn))
				{
					// The connection is not freed here; the caller that supplied conn handles it.
					throw new BadDBConnectionException(e);
				}
				else
				{
					if (e instanceof B2BException)
					{
						throw (B2BException) e;
					}
					else
					{
						throw new B2BException("While executing: " + sqlStr, e);
					}
				}
			}
			finally
			{
				JDBCUtil.cleanTrash(trash);
			}
			return binIndex;
		}
	}

	// Inner class for querying tables
	public abstract class DBQueryMaker
	{
		/**
		 * Set in execute for each attempt and used by query() and executeForVector.
		 */
		protected DBConnectionEntry connEntry;
		protected Connection conn;
		/**
		 * Filled by query(); the retrieval methods read it after execute returns and turn null
		 * into an empty Vector.
		 */
		protected Object result;
		protected String sqlStr;
		/**
		 * -1 means no cap. A positive value sets the statement's row cap and stops collection
		 * after that many objects.
		 */
		public int mMaxEntries = -1;
		/**
		 * null skips nothing; otherwise that many leading rows are read and dropped.
		 */
		public Long mStartIndex = null;

		public DBQueryMaker()
		{
		}
		// the owner is the enclosing DbAccess, which an inner class already holds
		public DBQueryMaker(DbAccess owner)
		{
		}

		/**
		 * Empty hook; execute calls it before query on every attempt.
		 */
		public void prepareStatements() throws Exception
		{
		}
		public abstract Object createTransactionObject() throws B2BException;
		public abstract void setTransObjectValue(Object transObject, String columnName, Object columnValue);
		public void setMaxEntries(int maxEntries)
		{
			mMaxEntries = maxEntries;
		}
		public void setStartIndex(Long start)
		{
			mStartIndex = start;
		}
		public abstract void closeStatements() throws B2BException;
		public abstract void query() throws Exception;
		public Object getResult()
		{
			return result;
		}
		public String getSQLStr()
		{
			return sqlStr;
		}
		// Executes the query and builds one transaction object per result row.
		protected Vector executeForVector(Statement stmt) throws Exception
		{
			return executeForVector(stmt, null);
		}

		protected Vector executeForVector(Statement stmt, TwoWayMap twm) throws Exception
		{
			if (bEmptyJDBCInfo)
				return new Vector();
			ResultSet resultSet = null;
			try
			{
				Vector vec = null;
				// With a cap, the row limit includes the rows to skip: max 10 and start 5 give
				// setMaxRows(15) and a Vector presized to 10.
				if (mMaxEntries > 0)
				{
					stmt.setMaxRows(mMaxEntries + ((mStartIndex != null) ? mStartIndex.intValue() : 0));
					vec = new Vector(mMaxEntries);
				}
				else
					vec = new Vector();
				// A plain Statement executes sqlStr, so query() must set sqlStr before calling
				// this.
				if (stmt instanceof PreparedStatement)
				{
					((PreparedStatement) stmt).execute();
				}
				else
				{
					stmt.execute(sqlStr);
				}
				resultSet = stmt.getResultSet();
				ResultSetMetaData md = resultSet.getMetaData();
				int columnCount = md.getColumnCount();
				int logEntryCount = 0;
				long startIndex = 0;
				if (mStartIndex != null)
					startIndex = mStartIndex.longValue();
				long currentIndex = 0;
				while (resultSet.next())
				{
					// An object is created for every row, before the skip check.
					Object transObject = createTransactionObject();
					String key = "";
					// skip entries.
					if (startIndex > currentIndex)
					{
						currentIndex++;
						continue;
					}
					for (int i = 1; i <= columnCount; ++i)
					{
						int type = md.getColumnType(i);
						Object v;
						// Same conversions as executeTransactionQueryStatement: binary to bytes
						// unless the type matches cloudscape, and other values normalized.
						if ((JDBCUtil.isDB(mDBType, "DBMS:cloudscape") == false) && JDBCUtil.isBinary(type))
						{
							InputStream is = resultSet.getBinaryStream(i);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buf = JDBCUtil.stream2bytes(is);
							v = buf;
						}
						else
						{
							v = resultSet.getObject(i);
							v = JDBCUtil.handleOracleTS(v);
							v = JDBCUtil.handleMySQLTS(v);
							v = JDBCUtil.normalizeNumber(v);
						}
						// Null values are never passed on, so objects keep their defaults for null
						// columns and Hashtable results never receive a null.
						if (v != null)
						{
							String col = md.getColumnName(i);
							if (twm != null)
							{
								// The result name is trimmed and lowercased before the lookup, so
								// an alias that comes back as MAPCOL0 still maps to the requested
								// column. Names without a mapping keep the name the driver
								// reported.
								String mapname = (String) twm.getFrom(md.getColumnName(i).trim().toLowerCase());
								col = (mapname != null) ? mapname : col;
							}
							setTransObjectValue(transObject, col, v);
						}
					}
					vec.add(transObject);
					// Only -1 reads to the end; otherwise the loop stops once mMaxEntries objects
					// have been added.
					if (-1 == mMaxEntries)
						continue;
					logEntryCount++;
					if (logEntryCount >= mMaxEntries)
						break;
				}
				return vec;
			}
			catch (Exception ex)
			{
				TracerFactory.getTracer().error("Exception happen when query DB, message : " + ex.getMessage());
				TracerFactory.getTracer().error(ex);
				throw ex;
			}
			finally
			{
				if (resultSet != null)
				{
					try
					{
						resultSet.close();
					}
					catch (Exception ignore)
					{
					}
				}
				// Statements are closed here, and execute's finally calls closeStatements again
				// afterwards.
				closeStatements();
			}
		}

		public void execute() throws B2BException
		{
			if (bEmptyJDBCInfo)
				return;
			// No retry limit: each failure classed as a bad connection frees that connection as
			// bad and starts over with a new one.
			while (true)
			{
				checkDBConnectionPool();

				connEntry = getDBConnection();
				conn = connEntry.getConnection();
				synchronized (conn)
				{
					try
					{
						prepareStatements();
						query();
					}
					catch (Exception e)
					{
						TracerFactory.getTracer().error(
								"Exception happen when query DB, message : " + e.getMessage() + ". While executing : " + sqlStr);
						TracerFactory.getTracer().error(e);

						if (DBConnectionPoolManager.isBadConnection(e) || DBConnectionPoolManager.isBadConnection(getDBType(), conn))
						{
							freeBadDBConnection(connEntry);
							continue;
						}
						else
						{
							freeDBConnection(connEntry);
							if (e instanceof B2BException)
							{
								throw (B2BException) e;
							}
							else
							{
								throw new B2BException("While executing: " + sqlStr, e);
							}
						}
					}
					finally
					{
						closeStatements();
					}
				}

				break;
			}

			// Reached only after success. The bad-connection path freed the connection before
			// continue, and other errors freed it before throwing.
			freeDBConnection(connEntry);
		}
	}

	// ////////////////////////////////////////////////////////////////
	// Common utilities for building SQL statements
	// ////////////////////////////////////////////////////////////////
	protected class TableValues
	{
		/**
		 * cs and vs are parallel lists filled by add. values() exposes vs directly, so criteria
		 * can append values without names; for those positions fn returns "", and past the end fv
		 * returns null.
		 */
		private List cs = new ArrayList();
		private List vs = new ArrayList();
		/**
		 * Table name passed to JDBCUtil.setStatementValue together with each column name.
		 */
		public String tbl;

		public TableValues(String t)
		{
			tbl = t;
		}

		public TableValues()
		{
		}
		public int csize()
		{
			return cs.size();
		}

		public int vsize()
		{
			return vs.size();
		}

		public List values()
		{
			return vs;
		}

		public void add(String fn, Object v)
		{
			cs.add(fn);
			vs.add(v);
		}

		public String fn(int pos)
		{
			return (pos >= cs.size()) ? "" : (String) cs.get(pos);
		}

		public Object fv(int pos)
		{
			return (pos >= vs.size()) ? null : vs.get(pos);
		}
	}

	//========================================get/setter==========================================================
	public String getJDBCDriverClassName()
	{
		return mJDBCDriver;
	}

	public String getJDBCUserName()
	{
		return mUsername;
	}

	public String getJDBCPassword()
	{
		return mPassword;
	}

	public String getJDBCURL()
	{
		return mDBURL;
	}

	/**
	 * jdbcInfo must be non-null. An existing pool name is kept. The pool is updated before the
	 * fields, so a failure there leaves the old values; updateDBType then borrows a connection to
	 * read the type again.
	 */
	public void updateConnectionParams(IJdbcInfo jdbcInfo) throws Exception
	{
		String databaseURL = jdbcInfo.getJdbcUrl();
		String driverClass = jdbcInfo.getJdbcDriver();
		String username = jdbcInfo.getUsername();
		String password = jdbcInfo.getPasswordAsString();
		if (null == mConnectionPoolName)
			mConnectionPoolName = jdbcInfo.getName();

		mDBPoolManager.updateConnectionPool(mConnectionPoolName, databaseURL, driverClass, username, password);

		mJDBCDriver = driverClass;
		mDBURL = databaseURL;
		mUsername = jdbcInfo.getUsername();
		mPassword = jdbcInfo.getPasswordAsString();
		updateDBType();
	}

	public DBConnectionEntry getDBConnection() throws B2BException
	{
		try
		{
			DBConnectionEntry connEntry = mDBPoolManager.getConnection(mConnectionPoolName);
			// The type is set lazily from the first connection when unknown.
			if (mDBType == null)
				updateDBType(connEntry);

			// Records this access name as the holder of the connection.
			connEntry.setConnectionHolderName(dbAccessName);

			return connEntry;
		}
		catch (Exception ex)
		{
			// Any failure, including one from the type lookup, comes out as
			// BadDBConnectionException carrying the URL.
			throw new BadDBConnectionException(ex, mDBURL);
		}
	}

	public void freeDBConnection(DBConnectionEntry connEntry)
	{
		mDBPoolManager.freeConnection(connEntry);
	}

	public void freeBadDBConnection(DBConnectionEntry connEntry)
	{
		mDBPoolManager.freeBadConnection(connEntry);
	}

	public String getDBType() throws B2BException
	{
		// Returns null without JDBC info and without contacting the pool manager.
		if (mConnectionPoolName == null)
		{
			return null;	// no JDBC info was given
		}
		if (mDBType == null)
		{
			// this check is for guaranteein the pool is created
			if (!mDBPoolManager.connectionPoolExists(mConnectionPoolName))
			{
				// need to update the pool
				checkDBConnectionPool();
			}
			updateDBType();
		}
		return (mDBType);
	}

	public void checkDBConnectionPool() throws B2BException
	{
		// preventing update with empty data
		if (null == mConnectionPoolName)
		{
			throw new B2BException("Database Connection pool name cannot be null");
		}
		if (null == mDBPoolManager)
		{
			throw new B2BException("Database connection pool manager cannot be null");
		}
		// create the DB connection pool if it does not exist
		if (!mDBPoolManager.connectionPoolExists(mConnectionPoolName))
		{
			try
			{
				// The pool is created on first use from the stored credentials, and the same call
				// records the database type.
				mDBPoolManager.createConnectionPool(mConnectionPoolName, mDBURL, mJDBCDriver, mUsername, mPassword);
				updateDBType();
			}
			catch (Exception dbex)
			{
				throw new B2BException("Database connection pool error. ", dbex);
			}
		}
	}

	/**
	 * Reads the type through the caller's connection and leaves that connection to the caller.
	 */
	private void updateDBType(DBConnectionEntry connEntry) throws Exception
	{
		DatabaseMetaData dbm = connEntry.getConnection().getMetaData();
		mDBType = dbm.getDatabaseProductName();
		// automatic timestamps are turned off for MySQL
		if (JDBCUtil.isDB(mDBType, "MySQL"))
			setAutoTimestamp(false);
	}

	/**
	 * Borrows a connection only to read metadata and returns it in finally, even when the read
	 * fails.
	 */
	public void updateDBType() throws B2BException
	{
		DBConnectionEntry connEntry = null;
		try
		{
			connEntry = getDBConnection();
			DatabaseMetaData dbm = connEntry.getConnection().getMetaData();
			mDBType = dbm.getDatabaseProductName();
			// automatic timestamps are turned off for MySQL
			if (JDBCUtil.isDB(mDBType, "MySQL"))
				setAutoTimestamp(false);

		}
		catch (SQLException sqle)
		{
			throw new B2BException("Error accesing database. ", sqle);
		}
		finally
		{
			if (connEntry != null)
				freeDBConnection(connEntry);
		}
	}

	public void setAutoTimestamp(boolean autoTS)
	{
		this.autoTS = autoTS;
	}

	// Private Methods

	// Return the "SELECT ... too FROM " String for the SQL statement.
	private String selectString(Vector selectColumnNames)
	{
		return selectString(selectColumnNames, null);
	}
	// Return the "SELECT ... too FROM " String for the SQL statement
	// specifying both the columns to be selected and the column mapper.
	private String selectString(Vector selectColumnNames, TwoWayMap columnMapper)
	{
		// Handle the special case; user wants 'SELECT * FROM'
		if (selectColumnNames == null || (selectColumnNames.size() == 0))
			return "select * from "; //$NON-NLS-1$

		// Example without a mapper: ["A","B"] gives "select A , B  from ", and the caller appends
		// the table or the join text directly.
		StringBuffer selectClause = new StringBuffer("select "); //$NON-NLS-1$
		String columnName, alias;
		boolean firstColumn = true;
		int pos = 0;
		for (Enumeration en = selectColumnNames.elements(); en.hasMoreElements();)
		{
			pos++;
			columnName = (String) en.nextElement();
			alias = "";
			if (columnMapper != null)
			{
				alias = " as " + columnMapper.getTo(columnName);
			}
			if (firstColumn)
			{
				selectClause.append(columnName + alias);
				firstColumn = false;
			}
			else
				selectClause.append(" , " + columnName + alias); //$NON-NLS-1$ 
		}
		selectClause.append("  from "); //$NON-NLS-1$
		return selectClause.toString();
	}

	@SuppressWarnings("resource")
	protected long compressBinMessage(Object binMessage, Connection conn, PreparedStatement pStmt, int index, String tableName, String columnName, List trash)
			throws Exception
	{
		// Binds the payload at index and its compress flag at index+1, and returns the
		// uncompressed size in bytes. byte[], File and String are all Serializable, so they must
		// be tested before the Serializable branch.
		byte[] msgBytes = null;
		JDBCUtil.ZippedStreamInfo info = null;
		long messageSize;
		if (!mbCompressBinMessage)
		{
			if (binMessage instanceof byte[])
			{
				msgBytes = (byte[]) binMessage;
				messageSize = msgBytes.length;

				JDBCUtil.setStatementValue(conn, pStmt, index, tableName, columnName, msgBytes);
			}
			else if (binMessage instanceof InputStream)
			{
				InputStream is = (InputStream) binMessage;
				// available() gives only the bytes readable without blocking, so the size reported
				// for a stream can be smaller than its full length.
				messageSize = is.available();
				JDBCUtil.setStatementValue(conn, pStmt, index, tableName, columnName, binMessage);
			}
			else if (binMessage instanceof File)
			{
				FileInputStream fis = new FileInputStream((File) binMessage);
				// The file stream goes to trash so it stays open until the statement has run and
				// cleanTrash closes it.
				trash.add(fis);
				messageSize = fis.available();
				JDBCUtil.setStatementValue(conn, pStmt, index, tableName, columnName, fis);
			}
			else if (binMessage instanceof String)
			{
				// Encoded as UTF-8, so "héllo" gives 6 bytes and 6 is returned.
				msgBytes = ((String) binMessage).getBytes("UTF-8"); //$NON-NLS-1$
				messageSize = msgBytes.length;

				JDBCUtil.setStatementValue(conn, pStmt, index, tableName, columnName, msgBytes);
			}
			else if (binMessage instanceof Serializable)
			{
				// Java serialization; the serialized byte count is returned as the size.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(binMessage);
				oos.close();
				bos.close();

				messageSize = bos.size();
				JDBCUtil.setStatementValue(conn, pStmt, index, tableName, columnName, bos.toByteArray());
			}
			else
			{
				msgBytes = binMessage.toString().getBytes("UTF-8"); //$NON-NLS-1$
				messageSize = msgBytes.length;

				JDBCUtil.setStatementValue(conn, pStmt, index, tableName, columnName, msgBytes);
			}

			JDBCUtil.setStatementValue(conn, pStmt, (index + 1), tableName, com.tibco.ax.fw.db.TransactionEntry.BIN_COMPRESS, "N");
			return messageSize;

		}
		if (binMessage instanceof byte[])
		{
			msgBytes = (byte[]) binMessage;
			messageSize = msgBytes.length;
			// The size is taken from the bytes before gzip, so it reports the uncompressed length.
			msgBytes = CompressionUtil.gzip(msgBytes);
			JDBCUtil.setStatementValue(conn, pStmt, index, tableName, columnName, msgBytes);
		}
		else if (binMessage instanceof InputStream)
		{
			// info holds the compressed data and the input size. It goes to trash for cleanup
			// after the statement has run.
			info = JDBCUtil.stream2streamGZIP((InputStream) binMessage);
			messageSize = info.insize;
			trash.add(info);

			JDBCUtil.setStatementValue(conn, pStmt, index, tableName, columnName, info);


		}
		else if (binMessage instanceof File)
		{
			FileInputStream fis = new FileInputStream((File) binMessage);
			// The file stream is closed right after compression; only info is bound.
			try
			{
				info = JDBCUtil.stream2streamGZIP(fis);
			}
			finally
			{
				fis.close();
			}
			messageSize = info.insize;
			trash.add(info);

			JDBCUtil.setStatementValue(conn, pStmt, index, tableName, columnName, info);


		}
		else if (binMessage instanceof String)
		{
			msgBytes = ((String) binMessage).getBytes("UTF-8"); //$NON-NLS-1$
			messageSize = msgBytes.length;
			msgBytes = CompressionUtil.gzip(msgBytes);
			JDBCUtil.setStatementValue(conn, pStmt, index, tableName, columnName, msgBytes);
		}
		else if (binMessage instanceof Serializable)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(binMessage);
			oos.close();
			// The object is serialized once to measure it, and gzipSerializable serializes it
			// again for the stored bytes.
			messageSize = bos.size();
			msgBytes = CompressionUtil.gzipSerializable((Serializable) binMessage);
			JDBCUtil.setStatementValue(conn, pStmt, index, tableName, columnName, msgBytes);
		}
		else
		{
			msgBytes = binMessage.toString().getBytes("UTF-8"); //$NON-NLS-1$
			messageSize = msgBytes.length;

			msgBytes = CompressionUtil.gzip(msgBytes);
			JDBCUtil.setStatementValue(conn, pStmt, index, tableName, columnName, msgBytes);
		}
		// Every compressed branch ends with flag "Y", which getBinMessage uses to choose the GZIP
		// reader.
		JDBCUtil.setStatementValue(conn, pStmt, (index + 1), tableName, com.tibco.ax.fw.db.TransactionEntry.BIN_COMPRESS, "Y");
		return messageSize;

	}

	/**
	 * Constructs an instance of 'DBFunction' with the value of dbfunction to be inserted in the table.
	 * 
	 * @param	functionName the db function string.
	 * 
	 * @return	the DBFunction instance
	 **/
	public DBFunction createDBFunction(String functionName)
	{
		// The function text goes into SQL inline instead of as a bound parameter; the summary
		// insert and update paths skip it when binding.
		return new DBFunction(functionName);
	}

	/**
	 * 
	 * This class is to capture sql statement information.
	 * 
	 */
	class DBFunction implements Serializable
	{
		private static final long serialVersionUID = 8379637444366080980L;

		String mValue;

		DBFunction(String value)
		{
			mValue = value;
		}

		public String getValue()
		{
			// Resolved with the instance's mDBType at call time, so the expression follows the
			// database type known at that moment.
			return getDBSpecificSyntax(mValue, null);
		}

		public String getValue(String dbType)
		{
			return getDBSpecificSyntax(mValue, dbType);
		}

		private String getDBSpecificSyntax(String command, String dbType)
		{
			String syntax = command;
			dbType = (dbType == null) ? mDBType : dbType;
			// Only "TS" is translated; any other command, and "TS" on an unmatched database type,
			// is returned as given.
			if (command.equals("TS"))
			{
				if (JDBCUtil.isDB(dbType, "Oracle"))
					syntax = " SYSTIMESTAMP ";
				else if (JDBCUtil.isDB(dbType, "DB2") || JDBCUtil.isDB(dbType, "Microsoft SQL Server"))
					syntax = " CURRENT_TIMESTAMP ";
				else if (JDBCUtil.isDB(dbType, "MySQL"))
				{
					String mysqlTSFormat = " CURRENT_TIMESTAMP ";
					// A non-empty bc.db.mysql.timestamp.format property replaces the default
					// expression, padded with spaces.
					if (System.getProperty("bc.db.mysql.timestamp.format") != null
							&& !"".equals(System.getProperty("bc.db.mysql.timestamp.format")))
						mysqlTSFormat = " " + System.getProperty("bc.db.mysql.timestamp.format") + " ";
					syntax = mysqlTSFormat;
				}
			}
			return syntax;
		}

	}

	/**
	 * Byte-array stream that also holds an original length, set separately through the setter.
	 */
	class CompressedStream extends ByteArrayInputStream
	{
		protected long mOriginalStreamLength;
		public CompressedStream(byte[] buf)
		{
			super(buf);
		}
		public long getOriginalStreamLength()
		{
			return mOriginalStreamLength;
		}
		public void setOriginalStreamLength(long mOriginalStreamLength)
		{
			this.mOriginalStreamLength = mOriginalStreamLength;
		}
	}

	/**
	 * defaultReadObject restores the non-transient fields: names, credentials, database type,
	 * flags and mColumnsForUpdate. The transient helpers are fetched again, but mLogProc is not,
	 * so isAsyncLogEnabled is false afterwards.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		mDBPoolManager = DBConnectionPoolManager.getInstance();
		mDbTableInfo = DbAccessFactory.getDBTableInfo(dbAccessName);
		mJoins = DbAccessFactory.getJoins(dbAccessName);
	}

}
