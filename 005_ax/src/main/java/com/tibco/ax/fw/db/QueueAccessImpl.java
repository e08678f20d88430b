/*
 * Stores, removes and queries rows of the queue table through the DbAccess base class registered
 * under the name "queue". queue makes sure an entry has an ID, writes the entry with Log and
 * returns that ID, which deQueue later takes to delete the row with the matching ID. queryBCQueue
 * runs a caller-supplied SQL statement inside its own transaction and closes the statement and the
 * transaction on both the success and the failure path. init registers this class with
 * DbAccessFactory once per class load, under the same "queue" key that the constructor passes to
 * the base class.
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
 * QueueAccessImpl supports the generic queueing mechanism Originating and
 * Receiving requests are queueued for processing in the appropriate direction
 * interface.
 */
public class QueueAccessImpl extends DbAccess
{

    /** Creates a new instance of QueueAccessImpl */
    public QueueAccessImpl(IJdbcInfo jdbcInfo)
    {
        // "queue" is the same key that init registers this class under, and the same type name
        // that QueueTransactionEntry passes to its base class.
        super("queue",jdbcInfo);
    }

    public String getQueueTablename()
    {
        // The table name is the first entry of QUEUE_PARAMS, the same array that init passes to
        // registration.
        return ILogConstants.QUEUE_PARAMS[0];
    }

    public String queue(QueueTransactionEntry transEntry) throws B2BException
    {
        String queueid = transEntry.getQueueID();
        // The ID is generated only when the entry has none, so a caller-chosen ID is kept and
        // returned unchanged.
        if (queueid == null) {
            queueid = UUIDHexGenerator.newUUID();
            // The ID must be on the entry before Log runs so that the stored row and the returned
            // value match.
            transEntry.setQueueID(queueid);//sets the id before queueing
        }
        Log(transEntry);
        return queueid;
    }

    public void deQueue(String queueID) throws B2BException
    {
        try {
            Condition condition = new Condition(QueueTransactionEntry.QUEUE_ID, 0, queueID);
            Criteria criteria = new Criteria(condition);
            remove(criteria, true);
        }catch (Exception e) {
            // Every failure, checked or not, comes back as a B2BException that names the queue ID.
            throw new B2BException("AuditLog: Error removing QUEUE item with ID: " + queueID, e);
        }
    }

    public Vector queryBCQueue(String stmt, ArrayList values) throws B2BException {
        BCDBTransaction dbTrans = null;
        PreparedStatement ps = null;
        Vector results = null;
        try {
            // On the success path the statement is closed before closeTransaction; the failure
            // path instead ends with closeTransactionWithoutCommit.
            dbTrans = startTransaction();
            ps = createStatement(dbTrans, stmt);
            results = executeTransactionQueryStatement(dbTrans, ps, values);
            closeStatement(dbTrans, ps);
            closeTransaction(dbTrans);
        }
        catch(Exception e) {
            // The null checks cover failures thrown before the transaction or the statement was
            // created.
            if ( dbTrans != null ) {
                if ( ps != null ) {
                    closeStatement(dbTrans, ps);
                }
                closeTransactionWithoutCommit(dbTrans);
            }
            // A BadDBConnectionException is not checked for a duplicate key.
            if (!(e instanceof BadDBConnectionException)) {
                // Only a B2BException that wraps an SQLException with a duplicate-key error code
                // for mDBType becomes a DuplicateException. For example, a wrapped SQLException
                // with any other code skips the inner throw and reaches the generic rethrow below.
                if (e instanceof B2BException) {
                    Exception sube = ((B2BException)e).getSubException();
                    if (!(sube instanceof SQLException)) {
                        throw new B2BException("While executing: QueueAccessImpl::queryBCQueue()", e);
                    } else {
                        if(JDBCUtil.isDuplicateException(mDBType,((SQLException)sube).getErrorCode()))
                            throw new DuplicateException(" QueueAccessImpl: " + ((SQLException)sube).getMessage());
                    }
                }
            }
            throw new B2BException("While executing: QueueAccessImpl::queryBCQueue()", e);
        }
        return results;
    }

    static boolean inited = false;
    /**
     * initialization method called for registration with DbFactory
     */
    public static void init(){
        if(inited)
            return;
        try {
            // A registration failure is swallowed and inited is still set, so a later call to init
            // does not try again.
            DbAccessFactory.registerDbAccessImpl("queue",
                                                 QueueAccessImpl.class.getName(),
                                                 ILogConstants.QUEUE_PARAMS,
                                                 null, null,
                                                 QueueTransactionEntry.class.getName());
        } catch(B2BException be) {}
        inited = true;
    }

}
