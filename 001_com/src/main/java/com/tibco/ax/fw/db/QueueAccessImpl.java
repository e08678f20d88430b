/*
 * Gives access to the "queue" table through the DbAccess base class. queue assigns a UUID hex ID
 * to an entry that has none, then logs it through the inherited Log. deQueue removes the rows
 * whose BC_TRANS_ID matches the given ID. queryBCQueue runs a caller-supplied prepared query
 * inside its own transaction. init registers this class and QueueTransactionEntry with
 * DbAccessFactory under "queue", and a static flag stops it from registering more than once.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

/**
 *  Implementation of DbAccess for the BusinessConnect Queue table.
 *
 */
public class QueueAccessImpl  extends DbAccess {
	/**
	 * Set by init after its first registration attempt, even one that threw, so every later call
	 * returns at once.
	 */
	static boolean inited = false;
	public QueueAccessImpl(IJdbcInfo jdbcInfo) {
    super("queue", jdbcInfo);

	}

	public String getQueueTablename() {
		return ILogConstants.QUEUE_PARAMS[0];
	}


	/**
	 * A caller-supplied ID is kept; only a null ID is replaced, and it is written back into the
	 * entry before logging so the stored entry and the returned ID agree.
	 */
	public String queue(QueueTransactionEntry transEntry) throws B2BException {
    String queueid;
		queueid = transEntry.getQueueID();

		if (queueid==null) {
      queueid = UUIDHexGenerator.newUUID();
      transEntry.setQueueID(queueid);
    }
		Log(transEntry);
		return queueid;
	}

	public void deQueue(String queueID) throws B2BException
	{
		try {
			Condition condition = new Condition("BC_TRANS_ID", 0, queueID);
			Criteria criteria = new Criteria(condition);
			this.remove(criteria, true);
		} catch (Exception e) {
			throw new B2BException("AuditLog: Error removing QUEUE item with ID: " + queueID, e);
		}
	}

	public Vector queryBCQueue(String stmt, ArrayList values) throws B2BException {
		Vector results = null;

		BCDBTransaction dbTrans = null;
		PreparedStatement ps = null;
		try {
			dbTrans = startTransaction();
			ps = createStatement(dbTrans,stmt);
			results = executeTransactionQueryStatement(dbTrans, ps, values);
			closeStatement(dbTrans, ps);
			closeTransaction(dbTrans);
		} catch (Exception e) {
			// On failure the transaction is closed without commit, unlike the success path's
			// closeTransaction.
			if (dbTrans != null) {
				if(ps != null)
				closeStatement(dbTrans, ps);
				closeTransactionWithoutCommit(dbTrans);
			  }

			// in case of connection going bad, we don't want to generate identical error
				if (!(e instanceof BadDBConnectionException)) {
					// Only a B2BException wrapping an SQLException whose error code the database
					// type marks as a duplicate becomes DuplicateException; every other failure,
					// including a BadDBConnectionException, is wrapped in a plain B2BException.
					if (e instanceof B2BException) {
						Exception sube = ((B2BException)e).getSubException();
						if (!( sube instanceof SQLException )) {
							throw new B2BException("While executing: QueueAccessImpl::queryBCQueue()" , e);
						}
						if (JDBCUtil.isDuplicateException(mDBType, ((SQLException)sube).getErrorCode())) {
							throw new DuplicateException(" QueueAccessImpl: " + sube.getMessage());
						}
					}
				}
				throw new B2BException("While executing: QueueAccessImpl::queryBCQueue()" , e);
			}
		return results;
	}

  /**
   * Make sure Mapping is loaded!
   */
  public static void init()   {
          if (inited)
                  return;
          try {
				DbAccessFactory.registerDbAccessImpl("queue",
					QueueAccessImpl.class.getName(),
					ILogConstants.QUEUE_PARAMS,
					null,
					null,
					QueueTransactionEntry.class.getName());

          } catch (B2BException e) {
          }
          // A B2BException from registration is swallowed above, yet the flag is still set.
          inited = true;
  }

}
