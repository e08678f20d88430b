/*
 * Runs scheduled-task table queries and updates, each in its own transaction. taskQuery and
 * taskUpdate both open a transaction, prepare one statement, bind the positional values, then
 * close the statement and commit; on failure they close without commit. Duplicate-key SQL errors
 * become DuplicateException, which AddTaskSync catches so it can change the task state and log
 * once more. init registers this class, its parameter array and SchdTaskContext with
 * DbAccessFactory under BC_SCHEDULER, and a static flag makes later calls return early.
 */
package com.tibco.ax.fw.runtime.scheduler;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.BCDBTransaction;
import com.tibco.ax.fw.db.BadDBConnectionException;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.DuplicateException;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.util.B2BException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * 
 * @see ISchedulerDbAccess
 *
 *
 */
public class SchedulerDbAccessImpl extends DbAccess implements  ISchedulerDbAccess{
	
	/**
	 * Set after the first init attempt even when registration throws, so registration is tried
	 * only once.
	 */
	static boolean inited =false;
	public static final String SCHEDULER_ACCESS_NAME = "BC_SCHEDULER";

	public SchedulerDbAccessImpl(IJdbcInfo jdbcInfo) {
		super(SCHEDULER_ACCESS_NAME, jdbcInfo);
	}
	
	
	/**
	 * Only index 0, the scheduled-task table name, is filled in, and getSchdTaskTablename reads
	 * that entry; every other slot is null.
	 */
	protected static final String[] SCHEDULER_PARAMS = new String[] { "BC_SCHEDULED_TASK", null, null, null, null, null, null, null, null};

	public String getSchdTaskTablename() {
		return SCHEDULER_PARAMS[0];
	}
	/** 
	 * 
	 * @see ISchedulerDbAccess#AddTask(SchdTaskContext)
	 * 
	 */
	public long AddTask ( SchdTaskContext context ) throws B2BException {
		return Log( context , null);
	}

	/** 
	 * On a duplicate, the task state is changed and the task is logged again.
	 * 
	 * @see ISchedulerDbAccess#AddTaskSync(SchdTaskContext)
	 * 
	 */
	public long AddTaskSync(SchdTaskContext context ) throws B2BException {
		try {
		    // The cast to String picks the three-argument Log overload for the null argument.
		    return Log( context, (String)null, false);
		}
		catch (DuplicateException de) {
			context.changeState();
		    // A second duplicate on this retry is not caught here and reaches the caller.
		    return Log( context, (String)null, false);
		}
	}
	
	public  Vector taskQuery (String stmt, ArrayList values ) throws B2BException{
		BCDBTransaction dbTrans = null;
		PreparedStatement ps = null;
		Vector results = null;
		try{
			dbTrans = startTransaction();
			ps = createStatement(dbTrans, stmt);
			results = executeTransactionQueryStatement( dbTrans, ps, values );
			closeStatement( dbTrans, ps );
			closeTransaction(dbTrans);
		}catch (Exception e) {
			if( dbTrans != null ) {
				if( ps != null ) closeStatement(dbTrans, ps );
				closeTransactionWithoutCommit(dbTrans);
			}

			// A bad connection does not throw; it returns results, which is still null unless the
			// query had already finished.
			if( e instanceof BadDBConnectionException ) {
				return results;
			}

			// Duplicate-key SQL errors are rethrown as DuplicateException; every other failure
			// is rethrown as a B2BException.
			if( e instanceof B2BException ) {
				Exception sube = ((B2BException)e).getSubException();
				if (!(sube instanceof SQLException)) {
				    throw new B2BException("While executing: SchedulerDbAccessImpl::taskQuery() ", e);
				} else {
				    if (JDBCUtil.isDuplicateException(mDBType, ((SQLException) sube).getErrorCode())) {
				        throw new DuplicateException("SchedulerDbAccessImpl: " + sube.getMessage());
				    }
				}
			}
			throw new B2BException("While executing: SchedulerDbAccessImpl::taskQuery() ", e);
		}
		return results;
	}

	public int taskUpdate (String stmt, ArrayList values ) throws B2BException{
		long rc =0;
		// The loop repeats only after a BadDBConnectionException; every other path leaves through
		// a break or a throw.
		do {
			BCDBTransaction dbTrans = null;
			PreparedStatement ps = null;
			try{
				dbTrans = startTransaction();
				ps = createStatement(dbTrans, stmt);
				rc = executeTransactionStatement( dbTrans, ps, values );
				closeStatement( dbTrans, ps );
				closeTransaction(dbTrans);
			}catch (Exception e) {
				if( dbTrans != null ) {
					if( ps != null ) closeStatement(dbTrans, ps );
					closeTransactionWithoutCommit(dbTrans);
				}
	
				if( e instanceof BadDBConnectionException ) {
					continue;    // retry
				}
	
				// Exceptions that are not B2BException fall through to the break after the try and
				// return rc as it stands.
				if( e instanceof B2BException ) {
					Exception sube = ((B2BException)e).getSubException();
					if (sube instanceof SQLException) {
					    if (JDBCUtil.isDuplicateException(mDBType, ((SQLException) sube).getErrorCode())) {
					        throw new DuplicateException(" SchedulerDbAccessImpl: " + sube.getMessage());
					    }
					    // A SQL error that is not a duplicate ends the loop without throwing, and
					    // rc stays 0 unless the statement had already run.
					    break;
					}
					throw new B2BException("While executing: SchedulerDbAccessImpl:updateTask", e);
				}
			}finally {
				if( ps != null ) closeStatement(dbTrans, ps );
			}
			break;
		}while (true);
		// The long count from executeTransactionStatement is narrowed to int here.
		return (int)rc;
	}
	
    /**
     * @see com.tibco.ax.fw.db.DbAccess#retrieveTransactionContext(Criteria)
     */
	public  Vector lookupTask(	Criteria criteria )	throws B2BException {
			return retrieveTransactionContext( criteria );
	}

	/**
	 * Every key becomes an equality condition, and all of them are ANDed together. The order of
	 * those conditions follows Hashtable iteration, so it is not fixed. An empty table yields null
	 * rather than an empty Vector.
	 */
	public Vector lookupTask(Hashtable criteria  ) throws B2BException {
        Criteria taskCriteria = null;
		Set keySet = criteria.keySet();
		Iterator itr = keySet.iterator();
		if (itr.hasNext()) {
		    String key = (String)itr.next();
			// The first key starts the Criteria, and each later key is added to it at 165.
			Condition cond = new Condition(key,0,criteria.get(key));	// equality condition
			taskCriteria = new Criteria(cond);
		}

		while (itr.hasNext()) {
		    String key = (String)itr.next();
			Condition cond = new Condition(key,0,criteria.get(key));
			taskCriteria.addCondition(1,cond);	// combined with AND
		}

        if (taskCriteria != null) {
			// Rows come back ordered by timestamp, and ties are broken by task id.
			String [] orderByColumnnames	= { SchdTaskContext.SCHDTASK_TS, SchdTaskContext.SCHDTASK_TASKID};
			taskCriteria.addOrderByClause(orderByColumnnames);
        	return retrieveTransactionContext(taskCriteria);
		} else {
			return null;
		}
	}
	
	public static void init () {
		if( inited ) return;

		try {
			DbAccessFactory.registerDbAccessImpl(
				SCHEDULER_ACCESS_NAME,
				SchedulerDbAccessImpl.class.getName(),
				SCHEDULER_PARAMS,
				null,
				SchdTaskContext.class.getName(),
				null
			);
		}catch( B2BException be ) {
			
		}
		inited = true;
	}

}
