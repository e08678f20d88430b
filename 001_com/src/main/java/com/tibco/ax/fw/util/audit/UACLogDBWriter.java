/*
 * Writes a batch of audit log records and their detail rows to two tables in one database
 * transaction. writeLogs reads the audit JDBC settings from the repository and initializes the DB
 * access factory on first use. It then borrows a pooled connection, turns auto-commit off, inserts
 * each record into BC_UACLOG and batches that record's details into BC_UACLOG_DETAIL under the
 * parent ID. Every row written by one call carries the same generated transaction id. If any step
 * throws, the work is rolled back and false is returned; the finally block restores auto-commit,
 * closes both statements and returns the connection to the pool.
 */
package com.tibco.ax.fw.util.audit;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.owasp.html.HtmlPolicyBuilder;

/**
 * <p>
 * Title: UACLogDBWriter
 * </p>
 * <p>
 * Description: This class implements the interface IUACLogWriter to write log
 * records to the database
 * </p>
 * 
 */
public class UACLogDBWriter implements IUACLogWriter {
	/**
	 * Longest NEW_VALUE kept as is; a 5000-char value is cut to its first 2997 chars plus "...",
	 * which is 3000 chars before sanitizing.
	 */
	private static final int MAXLENGTH = 3000;
	/**
	 * Receives the failure message through debug when a write throws.
	 */
	private IUACLogger logger;

	public UACLogDBWriter(IUACLogger logger) {
		this.logger = logger;
	}

	@Override
	public boolean writeLogs(IRepository repo, List<LogRecord> logs) {
		boolean result = false;
		// get db access
		DBConnectionEntry connEntry = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtdetail = null;

		// Holds the connection's original auto-commit state so the finally block can put it back
		// on the pooled connection.
		boolean bAutoCommit = false;
		DbAccess dbaccess = null;
		try {
			IJdbcInfo jdbcinfo = repo.getSystemStore().getServerInfo()
					.getMonAndLog().getAudit().getJdbcInfo();
			if (jdbcinfo == null) {
				return false;
			}

			// Lazily initializes the shared factory from the repository on the first write.
			if (!DbAccessFactory.isDBFactoryInit()) {
				DbAccessFactory.init(repo);
			}

			dbaccess = new DbAccess("", jdbcinfo);
			dbaccess.checkDBConnectionPool();
			connEntry = dbaccess.getDBConnection();
			conn = connEntry.getConnection();
			bAutoCommit = conn.getAutoCommit();

			// With auto-commit off, all master and detail inserts become durable together at
			// conn.commit, or are undone together by rollback.
			if (bAutoCommit) {
				// commit manually
				conn.setAutoCommit(false);
			}

			// prepare write
			stmt = conn
					.prepareStatement("insert into BC_UACLOG(ID,TRANSACTION_ID,OID,OBJ_NAME,OBJ_TYPE,USERNAME,USER_CATEGORY,USER_PARTNER_OID,OPERATION_ACTION,OPERATION_TARGET,OPERATION_TIME,SESSION_ID,OWNER_OID,CONTEXT_LEVEL_OID,CONTEXT_LEVEL_NAME,CONTEXT_LEVEL_TYPE,IS_INTERNAL) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmtdetail = conn
					.prepareStatement("insert into BC_UACLOG_DETAIL(ID,LOG_ID,PROPERTY,OLD_VALUE,NEW_VALUE,OPERATION_TIME, PROTOCOL, PROPERTY_LABELKEY, OLD_VALUE_NAME, NEW_VALUE_NAME) values(?,?,?,?,?,?,?,?,?,?) ");
			// write
			String transactionid = UUIDHexGenerator.newUUID();
			// The transaction id is generated once per call, so all records in this list share one
			// TRANSACTION_ID.
			for (int i = 0; i < logs.size(); i++) {
				LogRecord item = (LogRecord) logs.get(i);
				// skip update event which does not have any detail record
				if ("update".equals(
								(String) item.getFieldValue("OPERATION_ACTION"))
						&& item.getDetails().size() == 0) {
					continue;
				}
				// A record-supplied ID is reused; if it is null or empty a new one is generated.
				// The same key becomes LOG_ID of every detail row below.
				String primaryKey = (String) item.getFieldValue("ID");
				if (primaryKey == null || primaryKey.isEmpty()) {
					primaryKey = UUIDHexGenerator.newUUID();
				}
				stmt.setString(1, primaryKey);
				stmt.setString(2, transactionid); // TRANSACTION_ID
				stmt.setString(3, (String) item.getFieldValue("OID"));
				stmt.setString(4, (String) item.getFieldValue("OBJ_NAME"));
				stmt.setString(5, (String) item.getFieldValue("OBJ_TYPE"));
				stmt.setString(6, (String) item.getFieldValue("USERNAME"));
				stmt.setString(7, (String) item.getFieldValue("USER_CATEGORY"));
				stmt.setString(8,
						(String) item.getFieldValue("USER_PARTNER_OID"));
				stmt.setString(9,
						(String) item.getFieldValue("OPERATION_ACTION"));
				stmt.setString(10,
						(String) item.getFieldValue("OPERATION_TARGET"));
				// OPERATION_TIME must hold a Date; it is turned into a SQL Timestamp from its
				// millisecond value.
				stmt.setTimestamp(11, new Timestamp(((Date) item
						.getFieldValue("OPERATION_TIME")).getTime()));
				stmt.setString(12, (String) item.getFieldValue("SESSION_ID"));
				stmt.setString(13, (String) item.getFieldValue("OWNER_OID"));
				stmt.setString(14,
						(String) item.getFieldValue("CONTEXT_LEVEL_OID"));
				stmt.setString(15,
						(String) item.getFieldValue("CONTEXT_LEVEL_NAME"));
				stmt.setString(16,
						(String) item.getFieldValue("CONTEXT_LEVEL_TYPE"));

				// IS_INTERNAL must hold an Integer, which is unboxed to int.
				stmt.setInt(17, (Integer) item.getFieldValue("IS_INTERNAL"));

				// The master row is executed at once, before its detail rows are inserted.
				stmt.executeUpdate();
				// write sub items
				List<LogRecordDetail> sublogs = item.getDetails();
				for (int j = 0; j < sublogs.size(); j++) {
					// prepare write
					LogRecordDetail itemsub = (LogRecordDetail) sublogs.get(j);
					// Each set call uses the next index in the order of the detail column list, 1
					// to 10, so columns and calls must stay aligned.
					int pos2 = 1;
					stmtdetail.setString(pos2++, UUIDHexGenerator.newUUID());
					stmtdetail.setString(pos2++, primaryKey);
					stmtdetail.setString(pos2++,
							(String) itemsub.getFieldValue("PROPERTY"));
					// An HtmlPolicyBuilder with no allowed elements strips all HTML markup and
					// keeps the text. OLD_VALUE is sanitized but not truncated.
					stmtdetail.setString(
							pos2++,
							new HtmlPolicyBuilder()
									.toFactory()
									.sanitize(
											(String) itemsub
													.getFieldValue("OLD_VALUE")));
					// NEW_VALUE must be non-null here, because length() is called on it.
					if (((String) itemsub.getFieldValue("NEW_VALUE")).length() <= MAXLENGTH) {
						// sanitize old and new value against HTML markup
						stmtdetail.setString(
								pos2++,
								new HtmlPolicyBuilder()
										.toFactory()
										.sanitize(
												(String) itemsub
														.getFieldValue("NEW_VALUE")));
					} else {
						stmtdetail.setString(
								pos2++,
								new HtmlPolicyBuilder()
										.toFactory()
										.sanitize(
												((String) itemsub
														.getFieldValue("NEW_VALUE"))
														.substring(
																0,
																MAXLENGTH - 3)
														+ "..."));
					}
					stmtdetail.setTimestamp(pos2++,
							new Timestamp(((Date) itemsub
									.getFieldValue("OPERATION_TIME"))
									.getTime()));
					stmtdetail.setString(pos2++,
							(String) itemsub.getFieldValue("PROTOCOL"));
					stmtdetail.setString(pos2++,
							(String) itemsub.getFieldValue("PROPERTY_LABELKEY"));
					stmtdetail.setString(pos2++,
							(String) itemsub.getFieldValue("OLD_VALUE_NAME"));
					stmtdetail.setString(pos2++,
							(String) itemsub.getFieldValue("NEW_VALUE_NAME"));
					stmtdetail.addBatch();
				}
				// Runs once per record after all its details are added; a record with no details
				// runs an empty batch.
				stmtdetail.executeBatch();
			}

			// The commit happens only after every record and its details were written.
			conn.commit();
			result = true;
		} catch (Exception e) {
			try {
				logger.debug("DB Write ERROR:" + e.getMessage());
				// Because auto-commit is off, rollback discards every row inserted by this call.
				conn.rollback();
			} catch (Exception e2) {
				// rollback failed, nothing more to do
			}
		} finally {
			try {
				// Auto-commit is switched back on only if it was on originally, leaving the pooled
				// connection as it was found.
				if (!conn.isClosed() && true == bAutoCommit) {
					// restore commit setting
					conn.setAutoCommit(bAutoCommit);
				}
			} catch (Exception e1) {

			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e1) {

			}
			try {
				if (stmtdetail != null) {
					stmtdetail.close();
				}
			} catch (Exception e1) {

			}
			try {
				// The connection goes back to the pool through the same DbAccess that handed it
				// out.
				if (dbaccess != null)
					dbaccess.freeDBConnection(connEntry);
			} catch (Exception e1) {

			}
		}

		return result;
	}
}
