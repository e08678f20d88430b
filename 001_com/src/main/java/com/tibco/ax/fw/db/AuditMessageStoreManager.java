/*
 * Sets up an optional asynchronous path for writing audit message bodies to the database, turned
 * on by a server property. initialize reads the switch once under a class lock; when it is on,
 * createStore builds a memory store, applies size limits from properties and starts a fixed pool
 * of consumer threads that call the store's dispatch in a loop. The store hands batches to
 * AuditMessageConsumerImpl, which groups entries by database access name. For each group it
 * inserts binary rows and updates payload sizes in one transaction, retrying on bad connections.
 * getStore returns the shared store, or null if the switch was off.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.db.am.AuditMessageConsumer;
import com.tibco.ax.fw.db.am.AuditMessageEntry;
import com.tibco.ax.fw.db.am.AuditMessageStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AuditMessageStoreManager {
	/**
	 * Property keys read from the server's properties; the two content-size keys are read as
	 * megabytes and the others as plain counts.
	 */
	private static final String ASYNC_LOG_MESSAGE_SWITCHER = "bc.auditlog.messageInAsync";
	private static final String ASYNC_LOG_MESSAGE_TYPE = "bc.auditlog.messageInAsync.type";
	private static final String ASYNC_LOG_MESSAGE_MAX_MESSAGE_SIZE = "bc.auditlog.messageInAsync.maxMessages";
	private static final String ASYNC_LOG_MESSAGE_MAX_CONTENT_SIZE = "bc.auditlog.messageInAsync.maxTotalSize";
	private static final String ASYNC_LOG_MESSAGE_MAX_BATCHED_MESSAGE_SIZE = "bc.auditlog.messageInAsync.batchWrite.maxMessages";
	private static final String ASYNC_LOG_MESSAGE_MAX_BATCHED_CONTENT_SIZE = "bc.auditlog.messageInAsync.batchWrite.maxTotalSize";
	private static final String ASYNC_LOG_MESSAGE_CONSUMER_THREAD_SIZE = "bc.auditlog.messageInAsync.threadpool.size";
	
	/**
	 * Number of connection attempts per group in transaction; only bad-connection failures use
	 * more than one.
	 */
	private static final int MAX_RETRY = 3;
	
	
	/**
	 * Set only when initialize finds the switch on; it stays null otherwise, so getStore callers
	 * must handle null.
	 */
	private static AuditMessageStore instance;
	private static ExecutorService auditMessageExecutorService;
	/**
	 * Becomes true after the first initialize, whether or not the store was enabled, so later
	 * calls never re-read the switch.
	 */
	private static boolean initialized = false;
	
	/**
	 * Checks the flag, then checks it again inside the class lock, so concurrent first callers
	 * build at most one store through this method.
	 */
	public static void initialize(IRepository repository) {
		if (!initialized) {
			synchronized (AuditMessageStoreManager.class) {		
				boolean enable = false;
				if (!initialized) {
					try {
						// Any exception while reading the property, including a missing value, is
						// swallowed and leaves enable false.
						String value = repository.getSystemStore().getServerInfo().getBcProperties().getPropertyValue(AuditMessageStoreManager.ASYNC_LOG_MESSAGE_SWITCHER).toString();
						// Only the exact, case-sensitive text "true" enables the store; "TRUE" or
						// " true" leave it off.
						enable = value.equals("true") ? true:false;
					} catch (Exception ex) {}
					if (enable) {
						instance = createStore(repository);
					}
					initialized = true;
				}
			}
		}
	}
	
	public static AuditMessageStore getStore() {
		return instance;
	}
	
	/**
	 * Each limit starts at a default and is replaced only if its property parses. Any failure
	 * keeps the default silently, so a typo in a property falls back without an error.
	 */
	public static AuditMessageStore createStore(IRepository repository) {		
		AuditMessageStore auditMessageStore = null;
		
		// Used if the type property cannot be read; both branches below build the same memory
		// store anyway.
		String asyncLogMessageType = "Memory";
		try {
			String value = repository.getSystemStore().getServerInfo().getBcProperties().getPropertyValue(AuditMessageStoreManager.ASYNC_LOG_MESSAGE_TYPE).toString();
			asyncLogMessageType = value;			
		} catch (Exception ex) {}
		
		if (asyncLogMessageType != null && asyncLogMessageType.equalsIgnoreCase("Memory")) {
			TracerFactory.getTracer().info("AuditMessageStoreManager: " + "The type of the AuditMessageStore is Memory.");	
			auditMessageStore = new MemoryAuditMessageStore(new AuditMessageConsumerImpl());
		} else {
			
			// default it is Memory, the only store there is, for any other type too
			auditMessageStore = new MemoryAuditMessageStore(new AuditMessageConsumerImpl());
			
		}
		
		long maxMessageSize = 2000;
		long maxContentSize = 128 * 1024 * 1024; // about 128M
		long maxBatchedMessageSize = 100;
		long maxBatchedContentSize = 40 * 1024 * 1024; // about 40M
		try {
			String value = repository.getSystemStore().getServerInfo().getBcProperties().getPropertyValue(AuditMessageStoreManager.ASYNC_LOG_MESSAGE_MAX_MESSAGE_SIZE).toString();
			maxMessageSize = Long.valueOf(value);
		} catch (Exception ex) {}
		try {
			String value = repository.getSystemStore().getServerInfo().getBcProperties().getPropertyValue(AuditMessageStoreManager.ASYNC_LOG_MESSAGE_MAX_CONTENT_SIZE).toString();
			// Converts megabytes to bytes in long arithmetic, e.g. a value of "64" gives 64 * 1024
			// * 1024 = 67108864.
			maxContentSize = Long.valueOf(value) * 1024 * 1024;
		} catch (Exception ex) {}
		try {
			String value = repository.getSystemStore().getServerInfo().getBcProperties().getPropertyValue(AuditMessageStoreManager.ASYNC_LOG_MESSAGE_MAX_BATCHED_MESSAGE_SIZE).toString();
			maxBatchedMessageSize = Long.valueOf(value);
		} catch (Exception ex) {}
		try {
			String value = repository.getSystemStore().getServerInfo().getBcProperties().getPropertyValue(AuditMessageStoreManager.ASYNC_LOG_MESSAGE_MAX_BATCHED_CONTENT_SIZE).toString();
			maxBatchedContentSize = Long.valueOf(value) * 1024 * 1024;
		} catch (Exception ex) {}
		auditMessageStore.setMaxMessageSize(maxMessageSize);
		auditMessageStore.setMaxContentSize(maxContentSize);
		auditMessageStore.setMaxBatchedMessageSize(maxBatchedMessageSize);
		auditMessageStore.setMaxBatchedContentSize(maxBatchedContentSize);
				
		int consumerThreadSize = 10;
		try {
			String value = repository.getSystemStore().getServerInfo().getBcProperties().getPropertyValue(AuditMessageStoreManager.ASYNC_LOG_MESSAGE_CONSUMER_THREAD_SIZE).toString();
			consumerThreadSize = Integer.valueOf(value);
		} catch (Exception ex) {}
		TracerFactory.getTracer().info("AuditMessageStoreManager: " + "The maxMessageSize of the AuditMessageStore is " + maxMessageSize + ".");
		TracerFactory.getTracer().info("AuditMessageStoreManager: " + "The maxContentSize of the AuditMessageStore is " + maxContentSize + ".");
		TracerFactory.getTracer().info("AuditMessageStoreManager: " + "The maxBatchedMessageSize of the AuditMessageStore is " + maxBatchedMessageSize + ".");
		TracerFactory.getTracer().info("AuditMessageStoreManager: " + "The maxBatchedContentSize of the AuditMessageStore is " + maxBatchedContentSize + ".");
		TracerFactory.getTracer().info("AuditMessageStoreManager: " + "The consumerThreadSize of the AuditMessageStore is " + consumerThreadSize + ".");
		
		// Pool size equals the number of consumer loops submitted below, so each thread runs one
		// dispatch loop.
		auditMessageExecutorService = Executors.newFixedThreadPool(consumerThreadSize, new ThreadFactory() {
			private int index;
			@Override
			public Thread newThread(Runnable runnable) {
				// Names threads with a suffix that counts up from 0 for each thread the pool
				// creates.
				return new Thread(runnable, "AuditMessageStoreManagerConsumerThead-" + index++);
			}
		});
		
		final AuditMessageStore store = auditMessageStore;
		// Submits one self-resubmitting task per thread: after each dispatch returns, the task
		// queues itself again to wait for the next batch.
		for (int i = 0; i < consumerThreadSize; i++) {
			auditMessageExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					try {
						store.dispatch();
						auditMessageExecutorService.execute(this);
					} catch (InterruptedException ex) {
						auditMessageExecutorService.shutdown();
					} catch (Exception ex) {
						TracerFactory.getTracer().error("Exception happen when access DB, message : " + ex.getMessage());
						TracerFactory.getTracer().error(ex);
					}
				}
				
			});
		}
		return auditMessageStore;
	}
	
	
	/**
	 * Receives batches from the store and persists them; every entry must be an
	 * AbstractAuditMessageEntry, since mapMessages and execute cast to it.
	 */
	private static class AuditMessageConsumerImpl implements AuditMessageConsumer {
		
		public AuditMessageConsumerImpl() {}
		
		@Override
		public void consume(List<AuditMessageEntry> entries) throws InterruptedException {
			
			// for debug mode
			UUID uuid = null;
			// The random id appears only in debug output and ties together the log lines of one
			// consume call.
			if (TracerFactory.getTracer().isDebug()) {
				uuid = UUID.randomUUID();
				TracerFactory.getTracer().debug("AuditMessageConsumer: " + uuid + " are saving " + entries.size() + " audit log bin messages.");
				TracerFactory.getTracer().debug("AuditMessageConsumer: " + uuid + " have "  + AuditMessageStoreManager.getStore().getMessageSize() + " audit log bin messages in the queue.");
				TracerFactory.getTracer().debug("AuditMessageConsumer: " + uuid + " have "  + AuditMessageStoreManager.getStore().getContentSize() + " audit log bin message content in the queue.");
			}
			
			// Groups run one after another, each in its own transaction, so a failure in one group
			// is logged and the remaining groups are still written.
			Map<String, List<AuditMessageEntry>> mappedEntries = mapMessages(entries);
			for (Map.Entry<String, List<AuditMessageEntry>> mEntry : mappedEntries.entrySet()) {
				DbAccess dbAccess = (DbAccess) DbAccessFactory.getDbAccessHandle(mEntry.getKey());
				DbAccessFactory.DBTableInfo tableInfo = DbAccessFactory.getDBTableInfo(mEntry.getKey());
				String insertMessageBinSQL = createInsertMessageBinSQL(tableInfo);
				String updateMessageSQL = createUpdateMessageSQL(tableInfo);
				try {
					if (uuid != null) {
						TracerFactory.getTracer().debug("AuditMessageConsumer: " + uuid + " are saving to " + mEntry.getKey() + " with data: " + mEntry.getValue());
					}
					transaction(dbAccess, insertMessageBinSQL, updateMessageSQL, mEntry.getValue());
					if (uuid != null) {
						TracerFactory.getTracer().debug("AuditMessageConsumer: " + uuid + " saved to " + mEntry.getKey() + " successfully");
					}
				} catch (Exception ex) {
					if (uuid != null) {
						TracerFactory.getTracer().debug("AuditMessageConsumer: " + uuid + " saved to " + mEntry.getKey() + " unsuccessfully");
					}
					TracerFactory.getTracer().error("Exception happen when access DB, message : " + ex.getMessage());
					TracerFactory.getTracer().error(ex);
				}
			}
		}
		
		/**
		 * Keeps entries in their original order within each group; the order of groups follows
		 * HashMap iteration and is not fixed.
		 */
		private Map<String, List<AuditMessageEntry>> mapMessages(List<AuditMessageEntry> entries) {
			Map<String, List<AuditMessageEntry>> mappedEntries = new HashMap<String, List<AuditMessageEntry>>();
			for (AuditMessageEntry entry : entries) {
				AbstractAuditMessageEntry aentry = (AbstractAuditMessageEntry) entry;
				String dbAccessName = aentry.getDbAccessName();
				if (!mappedEntries.containsKey(dbAccessName)) {
					mappedEntries.put(dbAccessName, new ArrayList<AuditMessageEntry>());
				}
				mappedEntries.get(dbAccessName).add(aentry);
			}
			return mappedEntries;
		}
		
		/**
		 * Column order here must match the parameter indexes bound in execute: index, binary
		 * value, compression flag.
		 */
		private String createInsertMessageBinSQL(DbAccessFactory.DBTableInfo tableInfo) {
			StringBuilder insertMessageBinSQL = new StringBuilder();
			insertMessageBinSQL.append("insert into " + tableInfo.getBinTablename() + "(");
			insertMessageBinSQL.append(TransactionEntry.BININDEX + "," + TransactionEntry.BINVALUE + "," + TransactionEntry.BIN_COMPRESS);
			insertMessageBinSQL.append(") values (?,?,?)");

			return insertMessageBinSQL.toString();
		}
		
		/**
		 * The payload size is parameter 1 and the bin index, the row key, is parameter 2, matching
		 * the bindings in execute.
		 */
		private String createUpdateMessageSQL(DbAccessFactory.DBTableInfo tableInfo) {
			StringBuilder updateMessageSQL = new StringBuilder();
			updateMessageSQL.append("update " + tableInfo.getMessageTablename() + " set ");
			updateMessageSQL.append(TransactionEntry.PAYLOAD_SIZE + "=?");
			updateMessageSQL.append(" where " + TransactionEntry.BININDEX + "= ?");
			
			return updateMessageSQL.toString();
		}
		
		/**
		 * Runs the group's batch on a pooled connection with auto-commit off for the duration.
		 * Each loop pass takes a fresh connection; the pass breaks on commit and continues only
		 * after a bad connection is given back. Example: attempt 1 hits a bad connection and
		 * attempt 2 commits, so ex is reset to null and no exception is thrown. If all three
		 * attempts hit bad connections, ex stays set and is wrapped after the loop.
		 */
		private void transaction(DbAccess dbAccess, String insertMessageBinSQL, String updateMessageSQL, List<AuditMessageEntry> entries) throws B2BException {
			boolean autoCommit = false;
			int retryIndex = 0;
			Exception ex = null;
			dbAccess.checkDBConnectionPool();
			DBConnectionEntry connectionEntry = null;
			try {
			// Post-increment lets retryIndex values 0, 1 and 2 pass, giving exactly MAX_RETRY
			// attempts.
			while (retryIndex++ < MAX_RETRY) {
				ex = null;
				connectionEntry = dbAccess.getDBConnection();
				Connection connection = connectionEntry.getConnection();
				// Locks the connection so that its auto-commit mode and transaction are not
				// changed by other threads holding the same object.
				synchronized (connection) {
					autoCommit = false;
					try {
						autoCommit = connection.getAutoCommit();
						if (autoCommit) {
							connection.setAutoCommit(false);
						}
						execute(insertMessageBinSQL, updateMessageSQL, entries, connection);
						connection.commit();
						break;
					} catch (Exception e) {
						String errorMsg = e.getMessage();
						// Logging is skipped only when the error code is a duplicate code and the
						// message contains one of these markers; every other failure is logged.
						if (e instanceof SQLException
								&& JDBCUtil.isDuplicateException(
									dbAccess.getDBType(), ((SQLException) e).getErrorCode())
	
								&& errorMsg != null
								&& (errorMsg.indexOf("BC_DUP_UNIQUE") != -1
								|| errorMsg.indexOf("BC_DUP") != -1
								|| errorMsg.indexOf("BC_NR_TRANSACTIONS") != -1 
								|| errorMsg.indexOf("BC_HIBERNATION") != -1)) {
							// do nothing
						} else {
							TracerFactory.getTracer().error("Exception happen when access DB, message : " + errorMsg);
							TracerFactory.getTracer().error(e);
						}
						ex = e;
						try {
							connection.rollback();
						} catch (Exception exx) {
							TracerFactory.getTracer().error("Fail to rollback DB update, message : " + exx.getMessage());
							TracerFactory.getTracer().error(exx);
						}
						// A duplicate-key error is thrown at once as DuplicateException with no
						// retry, after the rollback above.
						if (e instanceof SQLException) {
							int ecode = ((SQLException)e).getErrorCode();
							if (!JDBCUtil.isDuplicateException(dbAccess.getDBType(), ecode)) {
								// fall through to next test
							} else {
								DuplicateException dupe = new DuplicateException("Error: " + e.getMessage(), e);
								throw(dupe);
							}
						}
						// Bad connections are handed back through freeBadDBConnection and nulled,
						// so the outer finally does not release them a second time.
						if ((dbAccess.getDBType() == null)
								|| DBConnectionPoolManager.isBadConnection(e)
								|| DBConnectionPoolManager.isBadConnection(dbAccess.getDBType(), connection)) {
							
							dbAccess.freeBadDBConnection(connectionEntry);
							connectionEntry = null;
							continue;
						} else
						if (e instanceof B2BException) {
							throw ((B2BException) e);
						} else {
							throw (new B2BException("While executing: " + AuditMessageStoreManager.class.getSimpleName() , e));
						}
					} finally {
						try {
							// Restores auto-commit only when it was on at the start; a connection
							// that began with it off is left as it was.
							if (!connection.isClosed() && true == autoCommit) {
								connection.setAutoCommit(autoCommit);
							}
						} catch (Exception ex1) {
						}
					}
				}
			}	
			} finally {
				// Releases the connection from the last attempt unless it was already given back as bad.
				if (connectionEntry != null) {
					dbAccess.freeDBConnection(connectionEntry);
				}
			}
			if (ex != null) {
				throw (new B2BException("While executing: " + AuditMessageStoreManager.class.getSimpleName(), ex));
			}
		}
		
		/**
		 * Builds both batches with one binding per entry and runs the insert batch before the
		 * update batch on the caller's connection. Any count mismatch is raised as an SQLException
		 * so transaction rolls back the whole group.
		 */
		private void execute(String insertMessageBinSQL, String updateMessageSQL, List<AuditMessageEntry> entries, Connection connection) throws SQLException, IOException {	
			PreparedStatement insertMessageBinPreparedStatement = null;
			PreparedStatement updateMessagePreparedStatement = null;
			try {
				insertMessageBinPreparedStatement = connection.prepareStatement(insertMessageBinSQL);
				updateMessagePreparedStatement = connection.prepareStatement(updateMessageSQL);
				
				for (AuditMessageEntry entry : entries) {
					AbstractAuditMessageEntry aentry = (AbstractAuditMessageEntry) entry;
					long binIndex = aentry.getIndex();
					String compressed = "N";
					InputStream binVal = aentry.getMessage();
					// The size is taken from the stream before it is bound, so it reflects the
					// stream's state before the driver reads it.
					long payloadSize = binVal.available();
					insertMessageBinPreparedStatement.setLong(1, binIndex); //BININDEX
					insertMessageBinPreparedStatement.setBinaryStream(2, binVal); //BINVALUE
					insertMessageBinPreparedStatement.setString(3, compressed);	//BIN_COMPRESS	
					updateMessagePreparedStatement.setLong(1, payloadSize);
					updateMessagePreparedStatement.setLong(2, binIndex);
					insertMessageBinPreparedStatement.addBatch();
					updateMessagePreparedStatement.addBatch();
				}

				int [] inserted = insertMessageBinPreparedStatement.executeBatch();
				int [] updated = updateMessagePreparedStatement.executeBatch();
				
				// Each batch must report one result per entry, e.g. 5 entries need 5 insert and 5
				// update counts.
				if (inserted.length != entries.size() || updated.length != entries.size()) {
					throw new SQLException("insert/update audit message error.");
				}
				
				for (int i : inserted) {
					// A count of exactly 1 or the driver's SUCCESS_NO_INFO is accepted; 0 rows or
					// several rows count as a failure.
					if (i != 1 && i != Statement.SUCCESS_NO_INFO) {
						throw new SQLException("insert audit message bin error.");
					}
				}

				for (int i : updated) {
					if (i != 1 && i != Statement.SUCCESS_NO_INFO) {
						throw new SQLException("update audit message error.");
					}
				}
			}
			finally {
				// Both statements are closed even after a failure, and close errors are ignored so
				// they cannot hide the original exception.
				if (insertMessageBinPreparedStatement != null) {
					try {insertMessageBinPreparedStatement.close();} catch (SQLException ex){}
				}
				if (updateMessagePreparedStatement != null) {
					try {updateMessagePreparedStatement.close();} catch (SQLException ex){}
				}
			}
		}
		
	}
	
}
