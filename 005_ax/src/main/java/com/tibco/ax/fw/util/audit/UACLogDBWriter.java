/*
 * Writes a batch of audit log records, each with optional property-change details, to the audit
 * database in a single transaction. writeLogs reads the audit JDBC settings from the repository
 * and initialises DbAccessFactory if it is not yet set up. It then borrows a pooled connection,
 * turns auto-commit off, inserts one header row per record followed by that record's detail rows
 * as a batch, and commits. Any exception rolls back and returns false. The finally block restores
 * auto-commit, closes both statements and returns the connection entry to DbAccess.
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

public class UACLogDBWriter implements IUACLogWriter {
	//UAC日志的String字段最大长度
	private static final int MAXLENGTH = 3000;
	
	/**
	 * Used only to report the message of a failed write at debug level.
	 */
	private IUACLogger logger;
	
	public UACLogDBWriter(IUACLogger logger) {
		this.logger = logger;
	}
	
	/**
	 * 将日志信息写入到数据库表BC_UACLOG,BC_UACLOG_DETAIL。
	 */
	@Override
	public boolean writeLogs(IRepository repo, List<LogRecord> logs) {
		DBConnectionEntry connEntry = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtdetail = null;
		boolean bAutoCommit = false;
		DbAccess dbaccess = null;
		try {
			// Without audit JDBC settings nothing is written, and false is returned before any
			// connection is taken.
			IJdbcInfo jdbcinfo = repo.getSystemStore().getServerInfo().getMonAndLog().getAudit().getJdbcInfo();
			if( jdbcinfo == null ) {
				return false;
			}
			
			if(	!DbAccessFactory.isDBFactoryInit() ) {
				DbAccessFactory.init(repo);
			}
			dbaccess = new DbAccess("",jdbcinfo);
			
        	dbaccess.checkDBConnectionPool();
			connEntry = dbaccess.getDBConnection();
			conn = connEntry.getConnection();
			// The original flag is kept so that finally can restore it. With auto-commit off,
			// every header and detail insert below commits or rolls back as one unit.
			bAutoCommit = conn.getAutoCommit();
			if( bAutoCommit ) {
				conn.setAutoCommit(false);
			}
			
			stmt = conn.prepareStatement(
					"insert into BC_UACLOG(ID,TRANSACTION_ID,OID,OBJ_NAME,OBJ_TYPE,USERNAME,USER_CATEGORY,USER_PARTNER_OID," +
					"OPERATION_ACTION,OPERATION_TARGET,OPERATION_TIME,SESSION_ID,OWNER_OID,CONTEXT_LEVEL_OID,CONTEXT_LEVEL_NAME,CONTEXT_LEVEL_TYPE,IS_INTERNAL)" +
					" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
					);
		
			stmtdetail = conn.prepareStatement(
					"insert into BC_UACLOG_DETAIL(ID,LOG_ID,PROPERTY,OLD_VALUE,NEW_VALUE,OPERATION_TIME, PROTOCOL, PROPERTY_LABELKEY, OLD_VALUE_NAME, NEW_VALUE_NAME)" +
					" values(?,?,?,?,?,?,?,?,?,?) "
					);
			
			// One transaction id is shared by every header row written in this call, so the whole
			// batch can be grouped later.
			String transactionid = UUIDHexGenerator.newUUID();
			
			for(int i = 0; i < logs.size(); i++ )
			{
				LogRecord item = logs.get(i);
				
				// An update record with no details is skipped completely, so it produces neither a
				// header row nor detail rows.
				if("update".equals(item.getFieldValue("OPERATION_ACTION")) && item.getDetails().size() == 0) {
					//如果操作类型为更新，且细节信息为空
					continue;
				}
				// The same key becomes this row's ID and each detail row's LOG_ID. A null or empty
				// ID is replaced by a fresh UUID.
				String primaryKey = (String)item.getFieldValue("ID");
                if(primaryKey == null || primaryKey.isEmpty()) {
                    primaryKey = UUIDHexGenerator.newUUID();
                }
                // pos walks the 1-based JDBC parameter indexes in the order of the 17 columns of
                // the insert.
                int pos = 1;
                stmt.setString(pos ++, primaryKey );
                stmt.setString(pos ++, transactionid );
				stmt.setString(pos ++,(String)item.getFieldValue("OID") );
				stmt.setString(pos ++,(String)item.getFieldValue("OBJ_NAME") );
				stmt.setString(pos ++,(String)item.getFieldValue("OBJ_TYPE") );
				stmt.setString(pos ++,(String)item.getFieldValue("USERNAME") );
				stmt.setString(pos ++,(String)item.getFieldValue("USER_CATEGORY") );
				stmt.setString(pos ++,(String)item.getFieldValue("USER_PARTNER_OID") );
				stmt.setString(pos ++,(String)item.getFieldValue("OPERATION_ACTION") );
				stmt.setString(pos ++,(String)item.getFieldValue("OPERATION_TARGET") );
				// OPERATION_TIME must be a non-null Date. Any other value throws here, which rolls
				// back every row already written in this call.
				stmt.setTimestamp(pos ++, new java.sql.Timestamp( ((Date)item.getFieldValue("OPERATION_TIME")).getTime() ) );
				stmt.setString(pos ++,(String)item.getFieldValue("SESSION_ID") );
				stmt.setString(pos ++,(String)item.getFieldValue("OWNER_OID") );
				stmt.setString(pos ++,(String)item.getFieldValue("CONTEXT_LEVEL_OID") );
				stmt.setString(pos ++,(String)item.getFieldValue("CONTEXT_LEVEL_NAME") );
				stmt.setString(pos ++,(String)item.getFieldValue("CONTEXT_LEVEL_TYPE") );
				// IS_INTERNAL must be a non-null Integer, because unboxing null throws and rolls
				// back the whole call.
				stmt.setInt(pos ++,(Integer)item.getFieldValue("IS_INTERNAL") );
				stmt.executeUpdate();

				List<LogRecordDetail> sublogs = item.getDetails();
				for(int j = 0; j < sublogs.size(); j++ ) {
					LogRecordDetail itemsub = sublogs.get(j);
					// Reset for the 10 parameters of the detail insert.
					pos = 1;
					stmtdetail.setString(pos ++, UUIDHexGenerator.newUUID() );
					stmtdetail.setString(pos ++, primaryKey );
					stmtdetail.setString(pos ++, (String)itemsub.getFieldValue("PROPERTY") );
					stmtdetail.setString(pos ++, (String)itemsub.getFieldValue("OLD_VALUE") );
					//如果字段数据超过最大长度，截短,避免入库异常
					if(((String)itemsub.getFieldValue("NEW_VALUE")).length() <= MAXLENGTH) {
						stmtdetail.setString(pos ++, (String)itemsub.getFieldValue("NEW_VALUE") );
					} else {
						// A 5000-character value becomes its first 2997 characters plus "...",
						// which is exactly 3000 characters.
						stmtdetail.setString(pos ++, ((String)itemsub.getFieldValue("NEW_VALUE")).substring(0, MAXLENGTH - 3) + "...");
					}
					stmtdetail.setTimestamp(pos++, new java.sql.Timestamp( ((Date)itemsub.getFieldValue("OPERATION_TIME")).getTime() ) );
					stmtdetail.setString(pos ++, (String)itemsub.getFieldValue("PROTOCOL") );
					stmtdetail.setString(pos ++, (String)itemsub.getFieldValue("PROPERTY_LABELKEY") );
					stmtdetail.setString(pos ++, (String)itemsub.getFieldValue("OLD_VALUE_NAME") );
					stmtdetail.setString(pos ++, (String)itemsub.getFieldValue("NEW_VALUE_NAME") );
					
					stmtdetail.addBatch();
				}
				// One batch per record, sent after the header insert. For a record with no
				// details, the batch is empty.
				stmtdetail.executeBatch();
			}
			// Commit happens only after every record has been written, so a failure anywhere
			// leaves none of them stored.
			conn.commit();
			return true;
		} catch (Exception e )
		{
			try {
				logger.debug( "DB Write ERROR:"+e.getMessage() );
				conn.rollback();
			} catch(Exception ee) {}
			return false;
		} finally {
			try {
				// Auto-commit is restored only when it was on at the start, since only then was it
				// changed.
				if ( conn.isClosed() == false && true == bAutoCommit ) {
					conn.setAutoCommit( bAutoCommit );
				}
			} catch (Exception e ) {}	
			try {
				if( null != stmt )stmt.close();
			} catch (Exception e ) {}
			try {
				if( null != stmtdetail )stmtdetail.close();
			} catch (Exception e ) {}			
			try {
				// Gives the borrowed connection entry back to the DbAccess it came from, after
				// both statements are closed.
				if( null != dbaccess ) {
					dbaccess.freeDBConnection(connEntry);
				}
			} catch (Exception e ) {}
		}
	}


}
