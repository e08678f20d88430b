/*
 * Builds and runs log-view queries over the audit, non-repudiation and queue transaction tables,
 * records resend, queue send, queue cancel and runtime cancel requests as rows in BC_POLLER_INFO,
 * and stores saved queries as serialized Criteria objects. Most query methods follow one path: set
 * the inherited dbAccessName to pick a registered access configuration, normalize the caller's
 * column list, add date, status and protocol conditions to a Criteria, let LogFilterGenerator work
 * on it, then call an inherited retrieve method capped by mMaxLogEntriesPerView. The access names
 * those methods switch to are registered in the static init, which also reads the cap from the
 * server properties. Saved-query methods go through a second handle, mRuntimeDBAccess, whose own
 * dbAccessName is switched to LOGQUERY around each call. The cap is static and dbAccessName is
 * instance state, so each method sets the mode it needs before querying and leaves it changed
 * unless it restores it.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IMonitoringAndLog;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.DBConnectionPoolManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Inherits its statement, transaction and retrieve helpers from DbAccess; those helpers use
 * whichever configuration dbAccessName currently names, so every public method assigns it first.
 */
public class LogViewImpl extends DbAccess implements ILogView, ILogConstants {

    /**
     * Server property key whose Integer value, if set, replaces the default entry cap when init
     * runs.
     */
    final private static String PROP_LOG_ENTRIES_PER_VIEW = "bc.maxAuditLogEntriesPerView";
    
    /**
     * Row cap for every view query; static, so init and setMaxEntries change it for all instances,
     * and a value set on one object is seen by queries on every other.
     */
    private static int mMaxLogEntriesPerView = 300;
    protected IJdbcInfo mJdbcInfo;
    /**
     * Handle for the runtime database, used by the saved-query methods; its dbAccessName starts as
     * LOGVIEW and is switched to LOGQUERY while queries are saved, read or deleted.
     */
    protected DbAccess mRuntimeDBAccess;
    /**
     * Handle built from the audit JDBC settings; resend and cancel start their database
     * transactions on it.
     */
    protected DbAccess mauditDBAccess;

    /**
     * Registers each access name with this class, its parameter set, optional auxiliary tables and
     * the summary and detail class names used to build result rows, then reads the cap. A
     * B2BException at any step is swallowed, so registrations after the failing one are skipped
     * and the cap keeps its previous value.
     */
    public static void init(IRepository repo) {

        try {
            DbAccessFactory.init(repo);
            // LOGVIEW and RESENDVIEW share AUDIT_PARAMS but differ in the summary class; LOGVIEW
            // rows become LogViewTransactionSummary objects with LogViewTransactionDetail entries.
            DbAccessFactory.registerDbAccessImpl("LOGVIEW", LogViewImpl.class.getName(), AUDIT_PARAMS, null,
                    LogViewTransactionSummary.class.getName(), LogViewTransactionDetail.class.getName());
            // The non-repudiation view is the only registration that passes auxiliary tables
            // (NR_AUX_TABLES).
            DbAccessFactory.registerDbAccessImpl("NRLOGVIEW",
                    LogViewImpl.class.getName(), NR_PARAMS, NR_AUX_TABLES,
                    LogViewTransactionSummary.class.getName(), NRLogViewTransactionEntry.class.getName());
            // The queue view has no summary class; getQueueTransactions reads it with
            // retrieveTransactionEntry, yielding QueueTransactionEntry rows.
            DbAccessFactory.registerDbAccessImpl("QUEUELOGVIEW",
                    LogViewImpl.class.getName(), QUEUE_PARAMS, null, 
                    null, QueueTransactionEntry.class.getName());
            // UACLOGVIEW is registered with its parameters only; no summary or detail class is
            // given.
            DbAccessFactory.registerDbAccessImpl("UACLOGVIEW",
                    LogViewImpl.class.getName(), UAC_LOG_PARAMS, null, 
                    null, null);
            // LOGQUERY is the saved-query table used by every save, list, load and delete method
            // below.
            DbAccessFactory.registerDbAccessImpl("LOGQUERY", LogViewImpl.class.getName(), QUERY_PARAMS, null, null,
                    LogViewTransactionDetail.class.getName());

            // getResendTransactions casts each returned row to ResendTransactionSummary, which
            // relies on this registration.
            DbAccessFactory.registerDbAccessImpl("RESENDVIEW", LogViewImpl.class.getName(), AUDIT_PARAMS, null,
                    ResendTransactionSummary.class.getName(), LogViewTransactionDetail.class.getName());

            // CANCELVIEW is assigned by cancel before it inserts its poller rows.
            DbAccessFactory.registerDbAccessImpl("CANCELVIEW", LogViewImpl.class.getName(), CANCEL_PARAMS, null, 
                    null, null);
            //Parse properties value
            IServerInfo serverInfo = repo.getSystemStore().getServerInfo();
            IServerProperties bcProperties = serverInfo.getBcProperties();
            try {
                // The property value is cast straight to Integer; a NumberFormatException from the
                // lookup is ignored and leaves the cap as it was.
                Integer maxEntriesValue = (Integer) bcProperties.getPropertyValue(PROP_LOG_ENTRIES_PER_VIEW);
                // A missing property yields null, which keeps the default of 300.
                if (maxEntriesValue != null) {
                    mMaxLogEntriesPerView = maxEntriesValue.intValue();
                }
            } catch (NumberFormatException e) {
            }

        } catch (B2BException e) {
        }

    }

    /**
     * Opens in LOGVIEW mode, then builds two extra handles from the server's monitoring settings,
     * one for runtime and one for audit, and finally brings the shared connection pool in line
     * with jdbcInfo.
     */
    public LogViewImpl(IJdbcInfo jdbcInfo) throws B2BException {
        super("LOGVIEW", jdbcInfo, 
                LogViewTransactionSummary.class.getName(), 
                LogViewTransactionDetail.class.getName());
        mJdbcInfo = jdbcInfo;
        
        IMonitoringAndLog mon = mJdbcInfo.getServerInfo().getMonAndLog();
        IJdbcInfo auditInfo = mon.getAudit().getJdbcInfo();
        IJdbcInfo runtimeInfo = mon.getRuntime().getJdbcInfo();
        
        mRuntimeDBAccess = (DbAccess) DbAccessFactory.getDbAccessHandle("Runtime", runtimeInfo);
        // Sets the runtime handle to the same LOGVIEW mode that saveQueryByOID and
        // deleteQueryByOID restore when they finish.
        mRuntimeDBAccess.dbAccessName = "LOGVIEW";
        
        // Both handles are requested under the "Runtime" key; they differ only in the JDBC
        // settings passed, audit here and runtime above.
        mauditDBAccess = (DbAccess) DbAccessFactory.getDbAccessHandle("Runtime", auditInfo);
        
        // The pool keeps connection settings per name; when the stored URL, driver, user or
        // password differ from jdbcInfo, the pool is rebuilt so later connections use the new
        // values. Any failure is rethrown as a B2BException and the object is not created.
        if (! DBConnectionPoolManager.getInstance().compareConnectionParams(
                jdbcInfo.getName(), jdbcInfo.getJdbcUrl(), jdbcInfo.getJdbcDriver(), 
                jdbcInfo.getUsername(), jdbcInfo.getPasswordAsString())) {
            try {
                DBConnectionPoolManager.getInstance().updateConnectionPool(jdbcInfo.getName(), jdbcInfo.getJdbcUrl(), 
                jdbcInfo.getJdbcDriver(), jdbcInfo.getUsername(), jdbcInfo.getPasswordAsString());
            } catch (Exception e) {
                throw new B2BException("Error updating modified database connection parameters in the connection pool.", e);
            }
        }
    }

    public IJdbcInfo getJdbcInfo() {
        return mJdbcInfo;
    }
    
    /**
     * updateConnectionParams runs first; mJdbcInfo is replaced only when that call succeeds, so a
     * failed switch leaves the object on its old settings.
     */
    public void setJdbcInfo(IJdbcInfo jdbcInfo) throws B2BException {
        try {
            updateConnectionParams(jdbcInfo);
        } catch (Exception e) {
            throw new B2BException("Error changing database connection. ", e);
        }
        mJdbcInfo = jdbcInfo;
    }
    
    /**
     * Changes the static cap, so every instance and every later query, including counts, uses the
     * new value.
     */
    public void setMaxEntries(int maxEntries) {
        mMaxLogEntriesPerView = maxEntries;
    }

    public int getMaxEntries() {
        return mMaxLogEntriesPerView;
    }

    /**
     * Convenience form that starts at row 0, returns at most mMaxLogEntriesPerView rows and always
     * orders by timestamp.
     */
    public Vector getAuditTransactions(Date fromDate, Date toDate, String status, String protocolName,
            Vector columnNames, Criteria criteria) throws B2BException {
        return getAuditTransactions(fromDate, toDate, status, protocolName, columnNames, criteria, 0, mMaxLogEntriesPerView, true);
    }
    
    /**
     * Builds the audit query in a fixed order: date range, resend exclusion, status, protocol,
     * ordering and required columns, then the filter generator, then a paged retrieve from
     * startRow for numRows rows. The caller's Criteria and column Vector are both changed in
     * place, so reusing them adds the same conditions again.
     */
    public Vector getAuditTransactions(Date fromDate, Date toDate, String status, String protocolName,
            Vector selectColumnNames, Criteria criteria, int startRow, int numRows, boolean addTSOrderBy) throws B2BException {
        // Switches the inherited retrieve to the LOGVIEW registration; another method on this
        // object may have left a different name.
        dbAccessName = "LOGVIEW";

        // Qualifies bare column names with BC_TRANSACTIONS and upper-cases them, e.g. "status"
        // becomes "BC_TRANSACTIONS.STATUS", so later checks compare like with like.
        sanitizeColumnNames(selectColumnNames, "BC_TRANSACTIONS");

        // With neither date no time condition is added, but a null criteria is still replaced so
        // the unconditional addCondition calls below have a target.
        if (fromDate == null && toDate == null) {
            if (criteria == null) {
                criteria = new Criteria();
            }
        } else {

            // A single missing bound is replaced with the current time; only one branch runs,
            // since both being null was handled above.
            if (fromDate == null) {
                fromDate = new java.util.Date();
            } else if (toDate == null) {
                toDate = new java.util.Date();
            }

            // Both bounds become java.sql.Timestamp values so JDBC binds them with their time of
            // day rather than as plain dates.
            Date dates[] = { new java.sql.Timestamp(fromDate.getTime()), new java.sql.Timestamp(toDate.getTime()) };
            Condition dateCondition = new Condition(AuditTransactionContext.TIMESTAMP, 2, dates);
            if (criteria == null) {
                criteria = new Criteria(dateCondition);
            } else {
                // The date condition goes into the caller's criteria, next to any conditions it
                // already holds.
                criteria.addCondition(1, dateCondition);
            }
        }

        // adding condition so to filter out resend transactions
        Condition subQCondition = new Condition("BC_TRANS_ID", 9, "RESEND_");
        // Added on every call, including date-less ones, so a caller cannot turn this exclusion
        // off.
        criteria.addCondition(1, subQCondition);
        
        // status
        if ((status != null) && (!status.equals("ANY"))) {
            // Matched case-insensitively, so "canceled" and "Canceled" also take the nested form
            // below, while every other status is compared exactly as passed.
            if (status.equalsIgnoreCase("CANCELED")) {
                // Criteria used on sub-query is different. The design is
                // AND (STATUS = 'CANCELED' OR ( STATUS != 'CANCELED' AND
                // EXISTS(SELECT BC_TRANS_ID FROM BC_MESSAGES WHERE STATUS =
                // 'CANCELED')))
                Condition condition = new Condition("STATUS", 0, "CANCELED");
                Criteria primaryCriteria = new Criteria(condition);
                condition = new Condition("STATUS", 7, "CANCELED");
                Criteria secondaryCriteria = new Criteria(condition);
                // The subquery's first condition ties BC_MESSAGES.BC_TRANS_ID to the outer row's
                // id, so the EXISTS test is made per transaction rather than over the whole table.
                condition = new Condition("BC_TRANS_ID", 8, "BC_TRANSACTIONS.BC_TRANS_ID");
                Criteria subQWhereClause = new Criteria(condition);
                condition = new Condition(AuditTransactionEntry.STATUS, 0, "CANCELED");
                subQWhereClause.addCondition(1, condition);
                SubQuery subQuery = new SubQuery("BC_MESSAGES", "BC_TRANS_ID", subQWhereClause);
                secondaryCriteria.addSubQuery(1, "BC_TRANS_ID", 3, subQuery);
                primaryCriteria.addSubCriteria(2, secondaryCriteria);
                criteria.addSubCriteria(1, primaryCriteria);
            } else if (status.startsWith("ANY")) {
                String duck = status.substring("ANY".length() + 1).trim();
                Condition condition = new Condition("STATUS", 1, duck);
                criteria.addCondition(1, condition);
            } else {
                Condition condition = new Condition("STATUS", 0, status);
                criteria.addCondition(1, condition);
            }
        }

        // protocol name condition
        if ((protocolName != null) && !"ANY".equals(protocolName)) {
            Condition protocolCondition = new Condition(AuditTransactionContext.PROTOCOL_NAME, 0, protocolName);
            criteria.addCondition(1, protocolCondition);
        }

        // The pager calls with true; passing false leaves ordering to whatever the caller's
        // criteria already holds.
        if (addTSOrderBy) {
            criteria.addOrderByColumn("BC_TRANSACTIONS." + AuditTransactionContext.TIMESTAMP, 1);
        }

        // make sure these 2 columns are selected so we can sort on them
        if (selectColumnNames != null) {
            checkRequiredColumn(selectColumnNames, "BC_TRANS_ID", "BC_TRANSACTIONS", true);
            checkRequiredColumn(selectColumnNames, AuditTransactionContext.TIMESTAMP, "BC_TRANSACTIONS",
                true);
        }
        
        // generate filtering criteria
        LogFilterGenerator filter = new LogFilterGenerator(mJdbcInfo.getItemStore().getRepository(), this);
        filter.generateFilter(criteria);
        Vector logs = (Vector) retrieveTransactionContext(criteria, selectColumnNames, startRow, numRows);
        return logs;
    }

    /**
     * Counts matching audit rows by selecting COUNT(TS) under the alias MYCOUNT and summing every
     * numeric MYCOUNT value returned; a result of 120 in one row and 5 in another gives 125. Only
     * the caller's criteria and the filter generator shape the query; no date, status or resend
     * conditions are added here, and the criteria is changed in place.
     */
    public int getAuditTransactionCount(Criteria criteria) throws B2BException {
        // @todo - not a perfect way to do this since there will be null
        // payloads which will return for each, but this will have to do for
        // now.
        Vector selectColumns = new Vector();

        // @todo - fix for all dbs
        String columnName = "COUNT(TS)";
        // The alias lets the value be read back by a fixed field name, MYCOUNT, regardless of how
        // the database labels an aggregate column.
        String aliasColumn = columnName + " AS MYCOUNT";

        selectColumns.add(aliasColumn);

        dbAccessName = "LOGVIEW";

        // Drops any ordering already in the criteria, such as one added by an earlier
        // getAuditTransactions call with the same object, since only the aggregate column is
        // selected.
        criteria.clearOrderByClause();
        LogFilterGenerator filter = new LogFilterGenerator(mJdbcInfo.getItemStore().getRepository(), this);
        filter.generateFilter(criteria);
        // Values that are not Numbers, including null, add nothing, so an empty result or no
        // usable value returns 0.
        Vector results = (Vector) retrieveTransactionContext(criteria, selectColumns, 0, getMaxEntries());
        int size = 0;
        if (results != null && results.size() > 0) {
            for (Iterator i = results.iterator(); i.hasNext();) {
                TransactionContext tc = (TransactionContext) i.next();
                Object val = tc.getFieldValue("MYCOUNT");
                if (val instanceof Number) {
                    size += ((Number) val).intValue();
                }
            }
        }
        return size;

    }

    /**
     * Retrieves MFT audit transactions, ordered by start date.
     * 
     * @param fromDate 
     * @param toDate 
     * @param status 
     * @param protocolName 
     * @param selectColumnNames 
     * @param criteria 
     * @return Vector
     * @throws B2BException 
     */
    public Vector getAuditTransactionsMFT(Date fromDate, Date toDate, String status, String protocolName,
            Vector /* MFT[] */selectColumnNames, Criteria criteria) throws B2BException {
        // Differs from getAuditTransactions: both dates are dereferenced and so required, the
        // protocol is compared even when it is "ANY", a COMPLETED status widens for one protocol,
        // rows are ordered by STARTDATE, no filter generator runs and no paging is possible.
        dbAccessName = "LOGVIEW";

        // The range is built before sanitizing columns or touching the criteria, so a null date
        // fails before the caller's objects are changed.
        Date dates[] = { new java.sql.Timestamp(fromDate.getTime()), new java.sql.Timestamp(toDate.getTime()) };
        Condition dateCondition = new Condition(AuditTransactionContext.TIMESTAMP, 2, dates);

        sanitizeColumnNames(selectColumnNames, "BC_TRANSACTIONS");

        if (criteria == null) {
            criteria = new Criteria(dateCondition);
        } else {
            criteria.addCondition(1, dateCondition);
        }

        // adding condition so to filter out resend transactions
        Condition subQCondition = new Condition("BC_TRANS_ID", 9, "RESEND_");
        criteria.addCondition(1, subQCondition);

        // status
        if ((status != null) && (!status.equals("ANY"))) {
            if (status.equalsIgnoreCase("CANCELED")) {
                // Criteria used on sub-query is different. The design is
                // AND (STATUS = 'CANCELED' OR ( STATUS != 'CANCELED' AND
                // EXISTS(SELECT BC_TRANS_ID FROM BC_MESSAGES WHERE STATUS =
                // 'CANCELED')))
                Condition condition = new Condition("STATUS", 0, "CANCELED");
                Criteria primaryCriteria = new Criteria(condition);
                Condition notEqualsCondition = new Condition("STATUS", 7, "CANCELED");
                Criteria secondaryCriteria = new Criteria(notEqualsCondition);
                condition = new Condition("BC_TRANS_ID", 8, "BC_TRANSACTIONS.BC_TRANS_ID");
                Criteria subQWhereClause = new Criteria(condition);
                condition = new Condition(AuditTransactionEntry.STATUS, 0, "CANCELED");
                subQWhereClause.addCondition(1, condition);
                SubQuery subQuery = new SubQuery("BC_MESSAGES", "BC_TRANS_ID", subQWhereClause);
                secondaryCriteria.addSubQuery(1, "BC_TRANS_ID", 3, subQuery);
                primaryCriteria.addSubCriteria(2, secondaryCriteria);
                criteria.addSubCriteria(1, primaryCriteria);
            } else if (status.startsWith("ANY")){
                String duck = status.substring("ANY".length() + 1).trim();
                Condition condition = new Condition("STATUS", 1, duck);
                criteria.addCondition(1, condition);
            } else if (status.startsWith("COMPLETED") && "EZComm".equals(protocolName)) {
                // for EZComm, completed also covers canceled, successful and failed transactions
                Condition completedCondition = new Condition("STATUS", 0, "COMPLETED");
                Condition cancelledCondition = new Condition("STATUS", 0, "CANCELED");
                Condition processingCondition = new Condition("STATUS", 0, "SUCCESS");
                Condition errorCondition = new Condition("STATUS", 0, "ERROR");
                // COMPLETED is the first condition and the other three statuses are attached to it
                // as sub-criteria, and the whole group is then attached to the outer criteria as
                // one unit.
                Criteria crit = new Criteria(completedCondition);
                crit.addSubCriteria(2, new Criteria(cancelledCondition));
                crit.addSubCriteria(2, new Criteria(processingCondition));
                crit.addSubCriteria(2, new Criteria(errorCondition));
                criteria.addSubCriteria(1, crit);
            } else {
                Condition condition = new Condition("STATUS", 0, status);
                criteria.addCondition(1, condition);
            }
        }

        // Only null skips this condition, so a protocolName of "ANY" is compared literally here.
        if (protocolName != null) {
            Condition condition = new Condition(AuditTransactionContext.PROTOCOL_NAME, 0, protocolName);
            criteria.addCondition(1, condition);
        }

        // Ordered by STARTDATE, although the timestamp column is still forced into the selection
        // below.
        criteria.addOrderByColumn("BC_TRANSACTIONS." + AuditTransactionContext.STARTDATE, 1);

        // make sure these 2 columns are selected so we can sort on them
        if (selectColumnNames != null) {
            checkRequiredColumn(selectColumnNames, "BC_TRANS_ID", "BC_TRANSACTIONS", true);
            checkRequiredColumn(selectColumnNames, AuditTransactionContext.TIMESTAMP, "BC_TRANSACTIONS",
                true);
        }

        // The cap is the only row limit; this form of retrieve takes no start row.
        return retrieveTransactionContext(criteria, selectColumnNames, mMaxLogEntriesPerView);
    }

    /**
     * Non-repudiation query in NRLOGVIEW mode; column names are not sanitized, so names stay
     * unqualified and the checks below compare raw strings. Both dates are required.
     */
    public Vector getNRTransactions(Date fromDate, Date toDate, String status, String protocolName,
            Vector selectColumnNames, Criteria criteria) throws B2BException {
        dbAccessName = "NRLOGVIEW";
        java.sql.Timestamp fromTimestamp = new java.sql.Timestamp(fromDate.getTime());
        java.sql.Timestamp toTimestamp = new java.sql.Timestamp(toDate.getTime());

        Date dates[] = { fromTimestamp, toTimestamp };
        Condition condition = new Condition(AuditTransactionContext.TIMESTAMP, 2, dates);

        if (criteria == null) {
            criteria = new Criteria(condition);
        } else {
            criteria.addCondition(1, condition);
        }

        // protocol name Condition
        if (protocolName != null) {
            Condition protocolCondition = new Condition(AuditTransactionContext.PROTOCOL_NAME, 0, protocolName);
            criteria.addCondition(1, protocolCondition);
        }

        // status
        if ((status != null) && (!status.equals("ANY"))) {
            // Same "ANY <status>" handling as the audit view, e.g. "ANY ERROR" gives "ERROR";
            // there is no CANCELED special case here and no resend exclusion.
            if (status.startsWith("ANY")){
                String duck = status.substring("ANY".length() + 1).trim();
                condition = new Condition("STATUS", 1, duck);
                criteria.addCondition(1, condition);
            } else {
                Condition statusCondition = new Condition("STATUS", 0, status);
                criteria.addCondition(1, statusCondition);
            }
        }

        // Orders by the bare timestamp column name, matching the unqualified names used in this
        // mode.
        criteria.addOrderByColumn(AuditTransactionContext.TIMESTAMP, 1);

        // make sure these 2 columns are selected so we can sort on them
        if (selectColumnNames != null) {
            // Plain contains checks: BC_TRANS_ID must appear exactly, and the timestamp column
            // counts as present only in its fully upper-case or fully lower-case spelling;
            // otherwise it is appended unqualified.
            if (!selectColumnNames.contains("BC_TRANS_ID"))
                selectColumnNames.add("BC_TRANS_ID");
            if (!selectColumnNames.contains(AuditTransactionContext.TIMESTAMP.toUpperCase())
                    && !selectColumnNames.contains(AuditTransactionContext.TIMESTAMP.toLowerCase())) {
                selectColumnNames.add(AuditTransactionContext.TIMESTAMP);
            }
        }
        
        // generate filtering criteria
        LogFilterGenerator filter = new LogFilterGenerator(mJdbcInfo.getItemStore().getRepository(), this);
        filter.generateFilter(criteria);
        
        // The filter generator has already run on the criteria; retrieval is capped at
        // mMaxLogEntriesPerView.
        return retrieveTransactionContext(criteria, selectColumnNames, mMaxLogEntriesPerView);
    }

    /**
     * Queue view in QUEUELOGVIEW mode, synchronized with the queue send and cancel methods.
     * Columns and conditions are qualified with the queue table name from QUEUE_PARAMS[0], and
     * entries whose id or bin index already appear in a send or cancel poller row are excluded.
     */
    public synchronized Vector getQueueTransactions(Date fromDate, Date toDate, String status, String protocolName,
            Vector selectColumnNames, Criteria criteria) throws B2BException {
        dbAccessName = "QUEUELOGVIEW";
        Date dates[] = { new java.sql.Timestamp(fromDate.getTime()), new java.sql.Timestamp(toDate.getTime()) };

        // Qualified with the queue table name because the BC_POLLER_INFO subqueries below use the
        // same column names, which would otherwise be ambiguous.
        Condition condition = new Condition(QUEUE_PARAMS[0] + "." + AuditTransactionContext.TIMESTAMP,
            2, dates);

        sanitizeColumnNames(selectColumnNames, QUEUE_PARAMS[0]);

        if (criteria == null) {
            criteria = new Criteria(condition);
        } else {
            criteria.addCondition(1, condition);
        }

        // adding condition to filter resent queue transactions
        Condition subIsSend = new Condition("POLLER_TYPE", 0, "QUEUE_SEND");
        Condition subIsCancel = new Condition("POLLER_TYPE", 0, "QUEUE_CANCEL");
        // One criteria holding both poller types, QUEUE_SEND and QUEUE_CANCEL, shared by the two
        // subqueries below.
        Criteria subQCriteria = new Criteria(subIsSend);
        subQCriteria.addCondition(2, subIsCancel);
        SubQuery ignoreTid = new SubQuery("BC_POLLER_INFO", "BC_TRANS_ID", subQCriteria);
        // Both the transaction id and the bin index are checked against BC_POLLER_INFO, each
        // through its own subquery built on the same criteria.
        criteria.addSubQuery(1, QUEUE_PARAMS[0] + "." + "BC_TRANS_ID", 4,
                ignoreTid);
        SubQuery ignoreIdx = new SubQuery("BC_POLLER_INFO", TransactionEntry.BININDEX, subQCriteria);
        criteria.addSubQuery(1, QUEUE_PARAMS[0] + "." + TransactionEntry.BININDEX, 4,
                ignoreIdx);

        if (protocolName != null) {
            Condition protocolCondition = new Condition(QUEUE_PARAMS[0] + "." + AuditTransactionContext.PROTOCOL_NAME, 0,
                    protocolName);
            criteria.addCondition(1, protocolCondition);
        }
        // Ordered by the queue table's timestamp, qualified like the date condition.
        criteria.addOrderByColumn(QUEUE_PARAMS[0] + "." + AuditTransactionContext.TIMESTAMP, 1);

        if (selectColumnNames != null) {
            // add these selected values so we can sort on them
            checkRequiredColumn(selectColumnNames, "BC_TRANS_ID", QUEUE_PARAMS[0], true);
            checkRequiredColumn(selectColumnNames, AuditTransactionContext.TIMESTAMP, QUEUE_PARAMS[0], true);
        }
        
        // generate filtering criteria
        LogFilterGenerator filter = new LogFilterGenerator(mJdbcInfo.getItemStore().getRepository(), this);
        filter.generateFilter(criteria);
        
        // Passes dbAccessName so rows are built as QueueTransactionEntry objects, per the
        // QUEUELOGVIEW registration.
        return retrieveTransactionEntry(criteria, selectColumnNames, mMaxLogEntriesPerView, dbAccessName);
    }

    /**
     * Records a QUEUE_CANCEL poller row for each entry inside one database transaction, committed
     * at the end. Each entry is first looked up with checkResentTransSQLString and inserted only
     * when no row exists. A duplicate-key error re-creates both statements and moves on to the
     * next entry; any other SQL error rolls the whole batch back.
     */
    public synchronized void queueCancel(Vector QueueTransactionEntries) throws B2BException {

        PreparedStatement pstmt = null;
        PreparedStatement issent = null;

        BCDBTransaction transaction = null;
        try {
            transaction = startTransaction();
            issent = createStatement(transaction, checkResentTransSQLString);
            pstmt = createStatement(transaction, queueCancelSqlString);
            // One list is reused for both statements; it holds poller type, bin index and queue id
            // in that order, which matches the three placeholders of the lookup and the insert,
            // and it is cleared after each entry.
            ArrayList values = new ArrayList();
            for (int index = 0; index < QueueTransactionEntries.size(); index++) {
                QueueTransactionEntry transEntry = (QueueTransactionEntry) QueueTransactionEntries.elementAt(index);
                values.add("QUEUE_CANCEL");
                values.add(transEntry.getFieldValue(TransactionEntry.BININDEX));
                values.add(transEntry.getQueueID());
                try {
                    // The lookup's third placeholder is BC_TRANS_ID, so it is compared against the
                    // queue id bound here.
                    Vector repeat = executeTransactionQueryStatement(transaction, issent, values);
                    if ((repeat == null) || (repeat.size() == 0)){
                        executeTransactionStatement(transaction, pstmt, values);
                    }
                } catch (B2BException be) {
                    SQLException se;
                    Exception subE = be.getSubException();

                    //release the preparedStatement.
                    if (issent != null) {
                        try {
                            JDBCUtil.releasePreparedStatement(issent);
                        } catch (SQLException e) {
                        }
                    }
                    if (pstmt != null) {
                        try {
                            JDBCUtil.releasePreparedStatement(pstmt);
                        } catch (SQLException e) {
                        }
                    }
                    if (subE instanceof SQLException) {
                        se = (SQLException) subE;
                        try {
                            // isDuplicateException classifies the vendor error code for the
                            // current database type.
                            if (JDBCUtil.isDuplicateException(mDBType, se.getErrorCode())) {
                                values.clear();
                                issent = createStatement(transaction, checkResentTransSQLString);
                                pstmt = createStatement(transaction, queueCancelSqlString);
                                // values was cleared just above, so skipping the clear at the end
                                // of the loop leaves the list empty for the next entry.
                                continue;
                            } else {
                                // The rethrow is caught by the handler just below, which throws
                                // the same be again, so the outer handler always sees the original
                                // exception.
                                throw be;
                            }
                        } catch (Exception e) {
                            throw be;
                        }
                    }
                }
                values.clear();
            }
            //release preparedStatement
            if (issent != null) {
                try {

                    JDBCUtil.releasePreparedStatement(issent);
                } catch (SQLException e) {
                }
            }
            if (pstmt != null) {
                try {
                    JDBCUtil.releasePreparedStatement(pstmt);
                } catch (SQLException e) {
                }
            }

            // Commits all inserts from the loop together.
            closeTransaction(transaction);
        } catch (B2BException e) {
            if (transaction != null) {
                // Rolls back everything inserted in this call, then wraps the error.
                closeTransactionWithoutCommit(transaction);
            }
            throw new B2BException("Error resending transactions. ", e);
        }
    }

    /**
     * Same flow as queueCancel, with the QUEUE_SEND poller type and queueSendSqlString. The lookup
     * skips entries that already have a matching poller row, and duplicate-key errors re-create
     * both statements and skip the entry.
     */
    public synchronized void queueSend(Vector QueueTransactionEntries) throws B2BException {
        PreparedStatement pstmt = null;
        PreparedStatement issent = null;

        BCDBTransaction transaction = null;
        try {
            transaction = startTransaction();
            issent = createStatement(transaction, checkResentTransSQLString);
            pstmt = createStatement(transaction, queueSendSqlString);
            ArrayList values = new ArrayList();
            for (int index = 0; index < QueueTransactionEntries.size(); index++) {
                QueueTransactionEntry transEntry = (QueueTransactionEntry) QueueTransactionEntries.elementAt(index);
                values.add("QUEUE_SEND");
                values.add(transEntry.getFieldValue(TransactionEntry.BININDEX));
                values.add(transEntry.getQueueID());
                try {
                    Vector repeat = executeTransactionQueryStatement(transaction, issent, values);
                    if ((repeat == null) || (repeat.size() == 0)){
                        executeTransactionStatement(transaction, pstmt, values);
                    }
                } catch (B2BException be) {
                    SQLException se;
                    if (issent != null) {
                        try {
                            JDBCUtil.releasePreparedStatement(issent);
                        } catch (SQLException e) {
                        }
                    }
                    if (pstmt != null) {
                        try {
                            JDBCUtil.releasePreparedStatement(pstmt);
                        } catch (SQLException e) {
                        }
                    }
                    // The cause is read after both statements have been released, so the duplicate
                    // branch always starts from fresh statements.
                    Exception subE = be.getSubException();
                    if (subE instanceof SQLException) {
                        se = (SQLException) subE;
                        try {
                            if (JDBCUtil.isDuplicateException(mDBType, se.getErrorCode())) {
                                values.clear();
                                issent = createStatement(transaction, checkResentTransSQLString);
                                pstmt = createStatement(transaction, queueSendSqlString);
                                continue;
                            } else {
                                throw be;
                            }
                        } catch (Exception e) {
                            throw be;
                        }
                    }
                }
                values.clear();
            }
            if (issent != null) {
                try {

                    JDBCUtil.releasePreparedStatement(issent);
                } catch (SQLException e) {
                }
            }
            if (pstmt != null) {
                try {

                    JDBCUtil.releasePreparedStatement(pstmt);
                } catch (SQLException e) {
                }
            }

            // Commits all QUEUE_SEND rows together; an error in the loop reaches the rollback
            // below instead.
            closeTransaction(transaction);
        } catch (B2BException e) {
            if (transaction != null) {
                closeTransactionWithoutCommit(transaction);
            }
            throw new B2BException("Error resending transactions. ", e);
        }
    }

    /**
     * Returns only parent transactions (withParents false).
     */
    public Vector getResendTransactions(Date fromDate, Date toDate, String protocolName, String status, String state,
            String ppTransportType, Vector selectColumnNames, Criteria criteria) throws B2BException {


        return getResendTransactions(fromDate, toDate, protocolName, status, state, ppTransportType, selectColumnNames,
                criteria, false);
    }

    /**
     * Resend candidates in RESENDVIEW mode: BC_TRANSACTIONS is joined to BC_MESSAGES on
     * BC_TRANS_ID, both sides must be flagged for resend, transactions already holding a RESEND
     * poller row are excluded, and every returned summary is stamped with the requested state.
     * protocolName, both dates and ppTransportType are required.
     */
    public Vector getResendTransactions(Date fromDate, Date toDate, String protocolName, String status, String state,
            String ppTransportType, Vector selectColumnNames, Criteria criteria, boolean withParents)
            throws B2BException {
        dbAccessName = "RESENDVIEW";
        sanitizeColumnNames(selectColumnNames, "BC_TRANSACTIONS");

        // Checked after sanitizeColumnNames, so the column list is already rewritten when this
        // throws.
        if (protocolName == null) {
            throw new B2BException("Error retrieving RESEND Transactions. Missing protocol name");
        }

        Date dates[] = { new java.sql.Timestamp(fromDate.getTime()), new java.sql.Timestamp(toDate.getTime()) };

        Condition condition = new Condition("BC_TRANSACTIONS." + AuditTransactionContext.TIMESTAMP,
            2, dates);

        if (criteria == null) {
            criteria = new Criteria(condition);
        } else {
            criteria.addCondition(1, condition);
        }

        // Qualified with BC_TRANSACTIONS because BC_MESSAGES, joined below, also has a STATUS
        // column.
        if ((status != null) && (!status.equals("ANY"))) {
            condition = new Condition("BC_TRANSACTIONS.STATUS", 0, status);
            criteria.addCondition(1, condition);
        }

        // protocol name condition
        condition = new Condition(AuditTransactionContext.PROTOCOL_NAME, 0, protocolName);
        criteria.addCondition(1, condition);

        criteria.addOrderByColumn("BC_TRANSACTIONS." + AuditTransactionContext.TIMESTAMP, 1);

        // make sure these 2 columns are selected so we can sort on them
        if (selectColumnNames == null) {
            selectColumnNames = new Vector();
        }
        String bcTransIDColumnName = "BC_TRANSACTIONS.BC_TRANS_ID";

        checkRequiredColumn(selectColumnNames, "BC_TRANS_ID", "BC_TRANSACTIONS", true);
        checkRequiredColumn(selectColumnNames, AuditTransactionContext.TIMESTAMP, "BC_TRANSACTIONS", true);

        // only transactions flagged for resend
        condition = new Condition(AuditTransactionEntry.RESEND_FLAG, 0, "Y");
        criteria.addCondition(1, condition);

        // for TIBRV, messages with a NULL transport type are included as well
        if (ppTransportType.equals(BCTransportType.TIBRV.toString())) {
            // add condition BC_MESSAGE.PP_TRANSPORT_TRANSPORT_TYPE = 'TIBRV'
            condition = new Condition(AuditTransactionEntry.PP_TRANSPORT_TYPE, 0, ppTransportType);
            Criteria transportTypeCriteria = new Criteria(condition);

            // OR BC_MESSAGE.PP_TRANSPORT_TYPE is NULL
            condition = new Condition(AuditTransactionEntry.PP_TRANSPORT_TYPE, 5, Condition.DATAVALUE_NULL);
            transportTypeCriteria.addCondition(2, condition);

            // The equality and null tests are attached as one sub-criteria, so the rest of the
            // query applies to both alternatives together.
            criteria.addSubCriteria(1, transportTypeCriteria);
        } else {
            // add condition BC_MESSAGE.PP_TRANSPORT_TYPE = <ppTransportType>
            condition = new Condition(AuditTransactionEntry.PP_TRANSPORT_TYPE, 0, ppTransportType);
            criteria.addCondition(1, condition);
        }

        // select only parent transactions if withParents is false
        if (!withParents) {
            condition = new Condition(AuditTransactionContext.BC_PARENT_TRANS_ID, 5,
                Condition.DATAVALUE_NULL);
            criteria.addCondition(1, condition);
        }

        // adding this condition so that we can filter out transactions that have already been marked for resend
        // select all BC_TRANS_ID from BC_POLLER_INFO where POLLER_TYPE = 'RESEND'
        Condition subQCondition = new Condition("POLLER_TYPE", 0, "RESEND");
        Criteria subQCriteria = new Criteria(subQCondition);
        SubQuery ignoreMarkedResendSubQ = new SubQuery("BC_POLLER_INFO", "BC_TRANS_ID",
            subQCriteria);
        // Uses the qualified id because the join makes a bare BC_TRANS_ID ambiguous.
        criteria.addSubQuery(1, bcTransIDColumnName, 4, ignoreMarkedResendSubQ);

        // The join starts without conditions on the criteria; they are attached once the filter
        // generator has finished below.
        Joint joint = new Joint("BC_TRANSACTIONS", "BC_MESSAGES");
        joint.addCondition("BC_TRANS_ID", 0, "BC_TRANS_ID");

        Joins joins = new Joins(joint);

        // only messages flagged for resend
        condition = new Condition(TransactionEntry.RESEND, 0, "Y");
        criteria.addCondition(1, condition);

        if ((state != null) && (!state.equals("ANY"))) {
            condition = new Condition(AuditTransactionEntry.STATE, 0, state);
            criteria.addCondition(1, condition);
        }

        // generate filtering criteria
        LogFilterGenerator filter = new LogFilterGenerator(mJdbcInfo.getItemStore().getRepository(), this);
        filter.generateFilter(criteria);
        
        // Attaching the criteria after generateFilter puts any filter conditions into the joined
        // query too.
        joins.addCriteria(criteria);
        Vector resendSummaryList = (Vector) retrieveTransactionContext(joins, selectColumnNames, mMaxLogEntriesPerView,
                1);

        // Each row is a ResendTransactionSummary because of the RESENDVIEW registration; the state
        // is stored as passed, including null or "ANY".
        Enumeration resendEnum = resendSummaryList.elements();
        while (resendEnum.hasMoreElements()) {
            ResendTransactionSummary resendSummary = (ResendTransactionSummary) resendEnum.nextElement();
            resendSummary.setTransactionDetailState(state);
        }

        return resendSummaryList;
    }

    /**
     * Resend history in RESENDVIEW mode: top-level transactions, as in getResendTransactions
     * without withParents, that are listed as a parent by some other transaction. There is no join
     * with BC_MESSAGES, no resend-flag test and no transport type filter here.
     */
    public Vector getResendHistoryTransactions(Date fromDate, Date toDate, String protocolName, String status,
            Vector /* String[] */selectColumnNames, Criteria criteria) throws B2BException {
        dbAccessName = "RESENDVIEW";

        sanitizeColumnNames(selectColumnNames, "BC_TRANSACTIONS");

        if (protocolName == null) {
            throw new B2BException("Error retrieving RESEND Transactions. Missing protocol name");
        }

        Date dates[] = { new java.sql.Timestamp(fromDate.getTime()), new java.sql.Timestamp(toDate.getTime()) };

        Condition condition = new Condition("BC_TRANSACTIONS." + AuditTransactionContext.TIMESTAMP,
            2, dates);

        if (criteria == null) {
            criteria = new Criteria(condition);
        } else {
            criteria.addCondition(1, condition);
        }

        // STATUS is left unqualified here, since no join is made.
        if ((status != null) && (!status.equals("ANY"))) {
            condition = new Condition("STATUS", 0, status);
            criteria.addCondition(1, condition);
        }

        // protocol name condition
        condition = new Condition(AuditTransactionContext.PROTOCOL_NAME, 0, protocolName);
        criteria.addCondition(1, condition);

        criteria.addOrderByColumn("BC_TRANSACTIONS." + AuditTransactionContext.TIMESTAMP, 1);

        // make sure these 2 columns are selected so we can sort on them
        if (selectColumnNames == null) {
            selectColumnNames = new Vector();
        }

        String bcTransIDColumnName = "BC_TRANSACTIONS.BC_TRANS_ID";

        // Either the bare or the qualified id counts as present; if neither is there, the
        // qualified form is appended.
        if (!selectColumnNames.contains("BC_TRANS_ID")
                && !selectColumnNames.contains(bcTransIDColumnName)) {
            selectColumnNames.add(bcTransIDColumnName);
        }
        
        // Appended without a presence check, so passing the same Vector again adds this column
        // once more.
        selectColumnNames.add(AuditTransactionContext.BC_PARENT_TRANS_ID);

        if (!selectColumnNames.contains(AuditTransactionContext.TIMESTAMP)
                && !selectColumnNames.contains("BC_TRANSACTIONS." + AuditTransactionContext.TIMESTAMP)) {
            selectColumnNames.add("BC_TRANSACTIONS." + AuditTransactionContext.TIMESTAMP);
        }

        // only parent transactions
        condition = new Condition(AuditTransactionContext.BC_PARENT_TRANS_ID, 5, Condition.DATAVALUE_NULL);
        criteria.addCondition(1, condition);

        // restrict to transactions referenced as parent by other transactions
        Condition checkChildTransCondition = new Condition(AuditTransactionContext.BC_PARENT_TRANS_ID, 6,
            Condition.DATAVALUE_NULL);
        Criteria subQCriteria = new Criteria(checkChildTransCondition);
        subQCriteria.addGroupByClause(new String[] { AuditTransactionContext.BC_PARENT_TRANS_ID });
        SubQuery nestedCheckPTID = new SubQuery("BC_TRANSACTIONS",
                AuditTransactionContext.BC_PARENT_TRANS_ID, subQCriteria);

        // The outer transaction id is compared with that list of parent ids.
        criteria.addSubQuery(1, "BC_TRANSACTIONS.BC_TRANS_ID", 
                3, nestedCheckPTID);

        
        // generate filtering criteria
        LogFilterGenerator filter = new LogFilterGenerator(mJdbcInfo.getItemStore().getRepository(), this);
        filter.generateFilter(criteria);
        
        //retrieve the table entries
        Vector resendSummaryList = (Vector) retrieveTransactionContext(criteria, selectColumnNames, mMaxLogEntriesPerView);

        return resendSummaryList;
    }

    /**
     * Inserts one RESEND poller row per detail entry in a single transaction on the audit handle,
     * binding poller type, bin index, owning transaction id and the user name, which lands in
     * AUX1. A duplicate-key error leaves the existing row in place and moves on; any other SQL
     * error rolls the batch back. The statement is released in the finally block on every path.
     */
    public synchronized void resend(Vector resendList, String resendUsername) throws B2BException {

        PreparedStatement pstmt = null;

        BCDBTransaction transaction = null;
        try {
            transaction = mauditDBAccess.startTransaction();
            pstmt = createStatement(transaction, pollerSQLString);
            ArrayList values = new ArrayList();
            for (int index = 0; index < resendList.size(); index++) {
                // Both the value list and the statement's bound parameters are reset before each
                // entry, so nothing from the previous entry is carried over.
                values.clear();
                try {
                    pstmt.clearParameters();
                } catch (SQLException e1) {
                }

                LogViewTransactionDetail transEntry = (LogViewTransactionDetail) resendList.elementAt(index);
                values.add("RESEND");
                values.add(transEntry.getFieldValue(TransactionEntry.BININDEX));
                // The transaction id comes from the entry's owning summary, not from the detail
                // row itself.
                values.add(transEntry.getTransactionSummary().getContextID());
                values.add(resendUsername);
                try {
                    executeTransactionStatement(transaction, pstmt, values);
                } catch (B2BException be) {
                    SQLException se;
                    Exception subE = be.getSubException();
                    if (subE instanceof SQLException) {
                        se = (SQLException) subE;
                        try {
                            // A duplicate key means this detail already has a RESEND row, so
                            // nothing needs doing and the loop continues.
                            if (JDBCUtil.isDuplicateException(mDBType, se.getErrorCode())) {
                                // already marked for resend
                            } else {
                                throw be;
                            }
                        } catch (Exception e) {
                            throw be;
                        }
                    }
                }
            }
            // Commits all RESEND rows together.
            closeTransaction(transaction);
        } catch (B2BException e) {
            if (transaction != null) {
                closeTransactionWithoutCommit(transaction);
            }
            throw new B2BException("Error resending transactions. ", e);
        } finally {
            if (pstmt != null) {
                try {
                    JDBCUtil.releasePreparedStatement(pstmt);
                } catch (SQLException e2) {
                }
            }
        }
    }

    /**
     * Inserts a RUNTIME_CANCEL poller row per transaction context, binding the context id and
     * protocol name, in one transaction on the audit handle. Unlike the queue and resend methods
     * it is not synchronized. Duplicate-key errors skip the entry; any other SQL error releases
     * the statement and rolls back.
     */
    public void cancel(String protocolName, Vector transContextList) throws B2BException {
        dbAccessName = "CANCELVIEW";
        PreparedStatement pstmt = null;

        BCDBTransaction transaction = null;
        try {
            transaction = mauditDBAccess.startTransaction();
            // The SQL is built here rather than held in a field; its three placeholders take
            // poller type, transaction id and protocol name in the order the values are added
            // below.
            String sqlString = "INSERT INTO BC_POLLER_INFO ( POLLER_TYPE, "
                    + "BC_TRANS_ID"
                    + ", "
                    + "PROTOCOL_NAME" + " ) VALUES ( ?, ?, ? )";
            pstmt = createStatement(transaction, sqlString);
            ArrayList values = new ArrayList();
            for (int index = 0; index < transContextList.size(); index++) {
                TransactionContext transContext = (TransactionContext) transContextList.elementAt(index);
                values.add("RUNTIME_CANCEL");
                values.add(transContext.getContextID());
                values.add(protocolName);
                try {
                    mauditDBAccess.executeTransactionStatement(transaction, pstmt, values);
                } catch (B2BException be) {
                    SQLException se;
                    Exception subE = be.getSubException();
                    if (subE instanceof SQLException) {
                        se = (SQLException) subE;
                        try {
                            // The duplicate check uses the audit handle's database type, matching
                            // the handle that ran the insert.
                            if (JDBCUtil.isDuplicateException(mauditDBAccess.mDBType, se.getErrorCode())) {
                                values.clear();
                                continue;
                            } else {
                                throw be;
                            }
                        } catch (Exception e) {
                            if (pstmt != null) {
                                try {
                                    JDBCUtil.releasePreparedStatement(pstmt);
                                } catch (SQLException e2) {
                                }
                            }
                            throw be;
                        }
                    }
                }
                values.clear();
            }
            // Commits all RUNTIME_CANCEL rows together.
            closeTransaction(transaction);
        } catch (B2BException e) {
            if (transaction != null) {
                closeTransactionWithoutCommit(transaction);
            }
            throw new B2BException("Error cancelling transactions. ", e);
        } finally {
            if (pstmt != null) {
                try {
                    JDBCUtil.releasePreparedStatement(pstmt);
                } catch (SQLException e2) {
                }
            }
        }

    }

    /**
     * Saves a query under a caller-given OID: oid, userName, queryName and tp must be non-blank,
     * userName and queryName may be at most 128 characters, and a null description is stored as
     * "". The criteria is stored as Java-serialized bytes in the entry's message. Both access
     * modes are reset to LOGVIEW afterwards, whether or not the save succeeds.
     */
    public void saveQueryByOID(String oid, String userName, String queryName, String tp, String desc, int logType,
            Criteria criteria) throws B2BException {

        if (oid == null || oid.trim().length() == 0) {
            throw new B2BException("Query OID needed");
        }

        if (userName == null || userName.trim().length() == 0) {
            throw new B2BException("Query user name needed");
        }

        if (queryName == null || queryName.trim().length() == 0) {
            throw new B2BException("Query name needed");
        }
        if (tp == null || tp.trim().length() == 0) {
            throw new B2BException("Trading partner name needed");
        }
        
        // The length is measured before trimming, so a 129-character name fails even if it ends in
        // spaces.
        if (userName.length() > 128) {
        	throw new B2BException("Query user name exceeds maximum length (128)");
        }
        
        if (queryName.length() > 128) {
        	throw new B2BException("Query name exceeds maximum length (128)");
        }
        if (desc == null) {
            desc = "";
        }
        dbAccessName = "LOGQUERY";
        try {
            TransactionEntry transEntry = new TransactionEntry(dbAccessName);
            transEntry.setFieldValue("QUERYOID", oid);
            transEntry.setFieldValue("USERNAME", userName);
            transEntry.setFieldValue("QUERYNAME", queryName);
            transEntry.setFieldValue("QUERYTP", tp);
            transEntry.setFieldValue("QUERYDESC", desc);
            // Stored as an Integer; the list, load and delete methods match QUERYTYPE against the
            // same Integer form.
            transEntry.setFieldValue("QUERYTYPE", new Integer(logType));
            // The criteria and everything it holds must be Serializable. Closing the object stream
            // flushes its buffer, so toByteArray afterwards sees the complete data.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(criteria);
                oos.close();
                baos.close();
            } catch (IOException ioe) {
                throw new B2BException("Error serializing Criteria. Query not saved.", ioe);
            }
            byte[] content = baos.toByteArray();
            transEntry.setMessage(content);

            mRuntimeDBAccess.dbAccessName = "LOGQUERY";
            try {
                // Log is called on the runtime handle, whose mode was just set to LOGQUERY, so the
                // entry goes to the saved-query table.
                mRuntimeDBAccess.Log(transEntry);
            } catch (DuplicateException de) {
                throw new B2BException("The specified query with name '" +
                        ((queryName == null || "".equals(queryName))?"<unknown>":queryName)
                        + "' already exists.");
            }
        } finally {
            dbAccessName = "LOGVIEW";
            mRuntimeDBAccess.dbAccessName = "LOGVIEW";
        }

    }

    /**
     * Saves with no protocol, so QUERYPROTOCOL is left unset.
     */
    public void saveQuery(String userName, String queryName, int logType, Criteria criteria) throws B2BException {
    	saveQuery(userName, queryName, logType, null, criteria);
    }

    /**
     * Same serialized storage as saveQueryByOID, but with no OID, trading partner or description,
     * no blank checks, and no reset afterwards: both handles stay in LOGQUERY mode until another
     * method changes them.
     */
    public void saveQuery(String userName, String queryName, int logType, String protocol, Criteria criteria) throws B2BException {
    	if(userName.length() > 128) {
    		throw new B2BException("Query user name exceeds maximum length (128)");
    	}
        
    	if(queryName.length() > 128) {
    		throw new B2BException("Query name exceeds maximum length (128)");
    	}
    	dbAccessName = "LOGQUERY";
        TransactionEntry transEntry = new TransactionEntry(dbAccessName);
        transEntry.setFieldValue("USERNAME", userName);
        transEntry.setFieldValue("QUERYNAME", queryName);
        transEntry.setFieldValue("QUERYTYPE", new Integer(logType));
        // StringUtils.isNotEmpty treats both null and "" as absent, so no protocol field is set
        // for either.
        if (StringUtils.isNotEmpty(protocol)){
        	transEntry.setFieldValue("QUERYPROTOCOL", protocol);
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(criteria);
            oos.close();
            baos.close();
        } catch (IOException ioe) {
            throw new B2BException("Error serializing Criteria. Query not saved.", ioe);
        }
        byte[] content = baos.toByteArray();
        transEntry.setMessage(content);

        mRuntimeDBAccess.dbAccessName = "LOGQUERY";
        try {
        	mRuntimeDBAccess.Log(transEntry);
        } catch (DuplicateException de) {
        	throw new B2BException("The specified query with name '" +
                    ((queryName == null || "".equals(queryName))?"<unknown>":queryName)
                    + "' already exists.");
        }
    }
    /**
     * Scans only the top-level entries of crit for a Condition on the protocol column whose value
     * equals protocol; conditions inside sub-criteria or subqueries are not examined. protocol
     * must be non-null, since equals is called on it.
     */
    public boolean matchesProtocol(Criteria crit, String protocol) {
    	final Vector conds = crit.criterias;
    	for (Iterator condsIterator = conds.iterator(); condsIterator.hasNext();){
    		Object o = condsIterator.next();
    		if (o instanceof Criteria.ConditionHolder){
    			final Criteria.ConditionHolder holder = (Criteria.ConditionHolder)o;
    			if (holder.getType() instanceof Condition){
    				final Condition cond = (Condition)holder.getType();
    				if (AuditTransactionContext.PROTOCOL_NAME.equals(cond.getColumnName()) && protocol.equals(cond.getValue())) {
    					return true;
    				}
    			}
    		}
    		
    	}
    	return false;
    }
    
    /**
     * Returns the names of a user's saved queries of one log type and protocol. Passing "LOGQUERY"
     * straight to the retrieve means the runtime handle's mode is not changed here.
     */
    public Vector getQueryList(String userName, int logType, String protocol) throws B2BException {
    	try {
            dbAccessName = "LOGQUERY";
            Condition condition = new Condition("USERNAME", 0, userName);
            Criteria criteria = new Criteria(condition);
            condition = new Condition("QUERYTYPE", 0, new Integer(logType));
            criteria.addCondition(1, condition);
            condition = new Condition("QUERYPROTOCOL", 0, protocol);
            criteria.addCondition(1, condition);
            Vector selectColumn = new Vector();
            selectColumn.add("QUERYNAME");

            // One QUERYNAME string is added per returned row, so an empty result gives an empty
            // Vector.
            Vector resultSet = (Vector) mRuntimeDBAccess.retrieveTransactionEntry("LOGQUERY", criteria, selectColumn);
            int resultCount = resultSet.size();
            Vector queryList = new Vector();
            for (int index = 0; index < resultCount; index++) {
                TransactionEntry row = (TransactionEntry) resultSet.elementAt(index);
                String queryName = (String) row.getFieldValue("QUERYNAME");
                queryList.add(queryName);
            }
            return queryList;
        } catch (B2BException be) {
            throw new B2BException("Error retreiving Query list. ", be);
        }
    }
    
    
    /**
     * Lists saved queries whose trading partner column equals tp.
     */
    public Vector getQueryListByTP(String tp, int logType) throws B2BException {
        Condition condition = new Condition("QUERYTP", 0, tp);
        return getQueryInfoList(condition, logType);
    }
    
    /**
     * Lists saved queries whose user column equals userName.
     */
    public Vector getQueryListByUser(String userName, int logType) throws B2BException {
        Condition condition = new Condition("USERNAME", 0, userName);
        return getQueryInfoList(condition, logType);
    }

    /**
     * Returns one Map per saved query of the given type that matches the caller's condition, with
     * keys oid, user, name, partner and description taken from the matching columns. The condition
     * parameter is reused for the type condition once the criteria is built from it.
     */
    public Vector getQueryInfoList(Condition condition, int logType) throws B2BException {
        try {
            dbAccessName = "LOGQUERY";
            Criteria criteria = new Criteria(condition);
            condition = new Condition("QUERYTYPE", 0, new Integer(logType));
            criteria.addCondition(1, condition);
            Vector selectColumn = new Vector();
            selectColumn.add("QUERYOID");
            selectColumn.add("USERNAME");
            selectColumn.add("QUERYNAME");
            selectColumn.add("QUERYTP");
            selectColumn.add("QUERYDESC");

            Vector resultSet = (Vector) mRuntimeDBAccess.retrieveTransactionEntry("LOGQUERY", criteria, selectColumn);
            int resultCount = resultSet.size();
            Vector queryList = new Vector();
            for (int index = 0; index < resultCount; index++) {
                TransactionEntry row = (TransactionEntry) resultSet.elementAt(index);
                Map entry = new HashMap(); 
                entry.put("oid", row.getFieldValue("QUERYOID"));
                entry.put("user", row.getFieldValue("USERNAME"));
                entry.put("name", row.getFieldValue("QUERYNAME"));
                entry.put("partner", row.getFieldValue("QUERYTP"));
                entry.put("description", row.getFieldValue("QUERYDESC"));
                queryList.add(entry);
            }
            return queryList;
        } catch (B2BException be) {
            throw new B2BException("Error retreiving Query list. ", be);
        }
    }

    /**
     * Like the protocol-specific getQueryList, but with no protocol condition, so a user's queries
     * for every protocol are listed.
     */
    public Vector getQueryList(String userName, int logType) throws B2BException {
        try {
            dbAccessName = "LOGQUERY";
            Condition condition = new Condition("USERNAME", 0, userName);
            Criteria criteria = new Criteria(condition);
            condition = new Condition("QUERYTYPE", 0, new Integer(logType));
            criteria.addCondition(1, condition);
            Vector selectColumn = new Vector();
            selectColumn.add("QUERYNAME");

            Vector resultSet = (Vector) mRuntimeDBAccess.retrieveTransactionEntry("LOGQUERY", criteria, selectColumn);
            int resultCount = resultSet.size();
            Vector queryList = new Vector();
            for (int index = 0; index < resultCount; index++) {
                TransactionEntry row = (TransactionEntry) resultSet.elementAt(index);
                String queryName = (String) row.getFieldValue("QUERYNAME");
                queryList.add(queryName);
            }
            return queryList;
        } catch (B2BException be) {
            throw new B2BException("Error retreiving Query list. ", be);
        }
    }

    /**
     * Loads a saved query by user, name and type and deserializes its Criteria from the first
     * matching row. The stored message can come back as a byte array or a stream, and both are
     * read through ObjectInputStream. With no match, Vector.firstElement throws
     * NoSuchElementException, which none of the catch clauses here handle.
     */
    public Criteria getQuery(String userName, String queryName, int logType) throws B2BException {

        try {
            dbAccessName = "LOGQUERY";
            Condition condition = new Condition("USERNAME", 0, userName);
            Criteria criteria = new Criteria(condition);
            condition = new Condition("QUERYTYPE", 0, new Integer(logType));
            criteria.addCondition(1, condition);
            condition = new Condition("QUERYNAME", 0, queryName);
            criteria.addCondition(1, condition);

            Vector selectColumn = new Vector();
            selectColumn.add("QUERYNAME");
            selectColumn.add(TransactionEntry.BININDEX);

            Vector resultSet = (Vector) mRuntimeDBAccess.retrieveTransactionEntry("LOGQUERY", criteria, selectColumn);
            TransactionEntry row = (TransactionEntry) resultSet.firstElement();
            Object serCriteria = row.getMessage();
            InputStream is = null;
            if (serCriteria instanceof byte[]) {
                is = new ByteArrayInputStream((byte[]) serCriteria);
            } else if (serCriteria instanceof InputStream) {
                is = (InputStream) serCriteria;
            }
            // ObjectInputStream needs the classes of every serialized object to be loadable,
            // otherwise ClassNotFoundException is raised and wrapped below.
            ObjectInputStream ois = new ObjectInputStream(is);
            Criteria newCriteria = (Criteria) ois.readObject();
            is.close();
            return newCriteria;
        } catch (IOException e) {
            throw new B2BException("Error retreiving Query. ", e);
        } catch (ClassNotFoundException e) {
            throw new B2BException("Error retreiving Query. ", e);
        } catch (B2BException e) {
            throw new B2BException("Error retreiving Query. ", e);

        }
    }
    /**
     * Returns user, name, partner and description for the query with this OID and type, or an
     * empty Map when no row matches; the serialized criteria is not read.
     */
    public Map retreiveQueryAttributesByOID(String oid, int logType) throws B2BException {
        dbAccessName = "LOGQUERY";
        Criteria criteria = new Criteria();
        Condition condition = new Condition("QUERYTYPE", 0, new Integer(logType));
        criteria.addCondition(1, condition);
        condition = new Condition("QUERYOID", 0, oid);
        criteria.addCondition(1, condition);        
        Map mp = new HashMap(); 

            Vector selectColumn = new Vector();
            selectColumn.add("USERNAME");
            selectColumn.add("QUERYNAME");
            selectColumn.add("QUERYTP");
            selectColumn.add("QUERYDESC");
            Vector resultSet = (Vector) mRuntimeDBAccess.retrieveTransactionEntry("LOGQUERY", criteria, selectColumn);
            if (resultSet == null || resultSet.size() == 0) {
                return mp;
            }
            TransactionEntry row = (TransactionEntry) resultSet.firstElement();
            mp.put("user", row.getFieldValue("USERNAME"));
            mp.put("name", row.getFieldValue("QUERYNAME"));
            mp.put("partner", row.getFieldValue("QUERYTP"));
            mp.put("description", row.getFieldValue("QUERYDESC"));
            return mp;
     
    }
    /**
     * Loads the query stored under this OID and returns only the Condition objects directly in its
     * top-level list; sub-criteria and subqueries are left out. With no matching row the result is
     * an empty list.
     */
    public List<Condition> retreiveQueryCriteriaByOID(String oid, int logType) throws B2BException {
        dbAccessName = "LOGQUERY";
        Condition condition = new Condition("QUERYOID", 0, oid);
        Criteria criteria = new Criteria(condition);
        condition = new Condition("QUERYTYPE", 0, new Integer(logType));
        criteria.addCondition(1, condition);
        List<Condition> result = new ArrayList<Condition>(); 

            Vector selectColumn = new Vector();
            selectColumn.add("QUERYNAME");
            selectColumn.add(TransactionEntry.BININDEX);
            Vector resultSet = (Vector) mRuntimeDBAccess.retrieveTransactionEntry("LOGQUERY", criteria, selectColumn);
            if (resultSet == null || resultSet.size() == 0) {
                return result;
            }
            TransactionEntry row = (TransactionEntry) resultSet.firstElement();
            Object serCriteria = row.getMessage();
            InputStream is = null;
            if (serCriteria instanceof byte[]) {
                is = new ByteArrayInputStream((byte[]) serCriteria);
            } else if (serCriteria instanceof InputStream) {
                is = (InputStream) serCriteria;
            }
            try {
                ObjectInputStream ois = new ObjectInputStream(is);
                Criteria querycriteria = (Criteria) ois.readObject();
                // Reads the criteria's criterias Vector directly; ConditionHolder entries that
                // wrap something other than a Condition are skipped.
                Vector querycriterias = querycriteria.criterias;
                for (Iterator criteriasIterator = querycriterias.iterator(); criteriasIterator.hasNext();){
                    Object o = criteriasIterator.next();
                    if (o instanceof Criteria.ConditionHolder){
                        final Criteria.ConditionHolder holder = (Criteria.ConditionHolder)o;
                        Object b = holder.getType();
                        if (b instanceof Condition){
                            Condition cond = (Condition)b;
                            result.add(cond);
                        }
                    }
                }
                is.close();
                return result;
            } catch (IOException ioe) {
                throw new B2BException("Error retreiving Query list. ", ioe);
            } catch (ClassNotFoundException cnfe){
                throw new B2BException("Error retreiving Query list. ", cnfe);
            }
    }
    /**
     * Static form of the same extraction for a Criteria already in memory: the top-level
     * Conditions, in stored order.
     */
    public static List<Condition> sRestoreQuery(Criteria queryCriteria){
        List<Condition> result = new ArrayList<Condition>(); 
        Vector querycriterias = queryCriteria.criterias;
        for (Iterator criteriasIterator = querycriterias.iterator(); criteriasIterator.hasNext();){
            Object o = criteriasIterator.next();
            if (o instanceof Criteria.ConditionHolder){
                final Criteria.ConditionHolder holder = (Criteria.ConditionHolder)o;
                Object b = holder.getType();
                if (b instanceof Condition){
                    Condition cond = (Condition)b;
                    result.add(cond);
                }
            }
        }
        return result;
    }
    /**
     * Same as getQuery but returns the top-level Conditions instead of the Criteria; with no
     * matching row firstElement throws NoSuchElementException.
     */
    public List<Condition> retreiveQuery(String userName, String queryName, int logType) throws B2BException {
        dbAccessName = "LOGQUERY";
        Condition condition = new Condition("USERNAME", 0, userName);
        Criteria criteria = new Criteria(condition);
        condition = new Condition("QUERYTYPE", 0, new Integer(logType));
        criteria.addCondition(1, condition);
        condition = new Condition("QUERYNAME", 0, queryName);
        criteria.addCondition(1, condition);

        Vector selectColumn = new Vector();
        selectColumn.add("QUERYNAME");
        selectColumn.add(TransactionEntry.BININDEX);

        Vector resultSet = (Vector) mRuntimeDBAccess.retrieveTransactionEntry("LOGQUERY", criteria, selectColumn);
        TransactionEntry row = (TransactionEntry) resultSet.firstElement();
        Object serCriteria = row.getMessage();
        InputStream is = null;
        if (serCriteria instanceof byte[]) {
            is = new ByteArrayInputStream((byte[]) serCriteria);
        } else if (serCriteria instanceof InputStream) {
            is = (InputStream) serCriteria;
        }
        List<Condition> result = new ArrayList<Condition>(); 
        try {
            ObjectInputStream ois = new ObjectInputStream(is);
            Criteria querycriteria = (Criteria) ois.readObject();
            Vector querycriterias = querycriteria.criterias;
            for (Iterator criteriasIterator = querycriterias.iterator(); criteriasIterator.hasNext();){
                Object o = criteriasIterator.next();
                if (o instanceof Criteria.ConditionHolder){
                    final Criteria.ConditionHolder holder = (Criteria.ConditionHolder)o;
                    Object b = holder.getType();
                    if (b instanceof Condition){
                        Condition cond = (Condition)b;
                        result.add(cond);
                    }
                }
            }
            is.close();
            return result;
        } catch (IOException ioe) {
            throw new B2BException("Error retreiving Query list. ", ioe);
        } catch (ClassNotFoundException cnfe){
            throw new B2BException("Error retreiving Query list. ", cnfe);
        }
    }
    
    /**
     * Loads a saved criteria and runs it as a fresh view query for the given dates and columns,
     * with status and protocol left null. logType 0 runs the audit view, 1 the non-repudiation
     * view and 2 the queue view; any other value returns null. The called view method sets
     * dbAccessName itself, so this object ends in that view's mode.
     */
    public Vector executeQuery(String userName, String queryName, int logType, Date fromDate, Date toDate,
            Vector selectColumnNames) throws B2BException {

        try {
            dbAccessName = "LOGQUERY";
            Condition condition = new Condition("USERNAME", 0, userName);
            Criteria criteria = new Criteria(condition);
            condition = new Condition("QUERYTYPE", 0, new Integer(logType));
            criteria.addCondition(1, condition);
            condition = new Condition("QUERYNAME", 0, queryName);
            criteria.addCondition(1, condition);

            Vector selectColumn = new Vector();
            selectColumn.add("QUERYNAME");
            selectColumn.add(TransactionEntry.BININDEX);
            // This retrieve takes no access name, so the runtime handle's mode must be set to
            // LOGQUERY first; it is not restored afterwards.
            mRuntimeDBAccess.dbAccessName = "LOGQUERY";
            Vector resultSet = (Vector) mRuntimeDBAccess.retrieveTransactionEntry(criteria, selectColumn);
            TransactionEntry row = (TransactionEntry) resultSet.firstElement();
            Object serCriteria = row.getMessage();
            InputStream is = null;
            if (serCriteria instanceof byte[]) {
                is = new ByteArrayInputStream((byte[]) serCriteria);
            } else if (serCriteria instanceof InputStream) {
                is = (InputStream) serCriteria;
            }
            // The stored message is read back as a Criteria whether it arrives as bytes or as a
            // stream.
            ObjectInputStream ois = new ObjectInputStream(is);
            Criteria newCriteria = (Criteria) ois.readObject();
            is.close();

            Vector queryList = null;
            switch (logType) {
            case 0:
                queryList = getAuditTransactions(fromDate, toDate, null, null, selectColumnNames, newCriteria);
                break;
            case 1:
                queryList = getNRTransactions(fromDate, toDate, null, null, selectColumnNames, newCriteria);
                break;
            case 2:
                queryList = getQueueTransactions(fromDate, toDate, null, null, selectColumnNames, newCriteria);
                break;
            default:
                break;
            }
            return queryList;
        } catch (B2BException be) {
            throw new B2BException("Error retreiving Query list. ", be);
        } catch (IOException ioe) {
            throw new B2BException("Error retreiving Query list. ", ioe);
        } catch (ClassNotFoundException cnfe) {
            throw new B2BException("Error retreiving Query list. ", cnfe);
        }

    }

    /**
     * Deletes the saved query with this OID and type through the runtime handle; both modes are
     * reset to LOGVIEW in the finally block, even when the delete fails.
     */
    public void deleteQueryByOID(String oid, int logType) throws B2BException {
        dbAccessName = "LOGQUERY";
        try {
            Criteria criteria = new Criteria();
            Condition condition = new Condition("QUERYTYPE", 0, new Integer(logType));
            criteria.addCondition(1, condition);
            condition = new Condition("QUERYOID", 0, oid);
            criteria.addCondition(1, condition);
            
            mRuntimeDBAccess.dbAccessName = "LOGQUERY";
            mRuntimeDBAccess.remove(criteria);
        } catch (B2BException e) {
            throw new B2BException("Error deleting Query . ", e);
        } finally {
            dbAccessName = "LOGVIEW";
            mRuntimeDBAccess.dbAccessName = "LOGVIEW";
        }

    }

    /**
     * Deletes by user, name and type; unlike deleteQueryByOID, both handles are left in LOGQUERY
     * mode afterwards.
     */
    public void deleteQuery(String userName, String queryName, int logType) throws B2BException {
        dbAccessName = "LOGQUERY";
        try {
            Condition condition = new Condition("USERNAME", 0, userName);
            Criteria criteria = new Criteria(condition);
            condition = new Condition("QUERYTYPE", 0, new Integer(logType));
            criteria.addCondition(1, condition);
            condition = new Condition("QUERYNAME", 0, queryName);
            criteria.addCondition(1, condition);
            mRuntimeDBAccess.dbAccessName = "LOGQUERY";
            mRuntimeDBAccess.remove(criteria);
        } catch (B2BException e) {
            throw new B2BException("Error deleting Query . ", e);
        }

    }

    /**
     * Rewrites String entries in place: names with neither a dot nor a parenthesis get the prefix,
     * then every String is upper-cased and trimmed. With prefix BC_TRANSACTIONS, "status" gives
     * "BC_TRANSACTIONS.STATUS", "b.x" gives "B.X" and "count(ts)" gives "COUNT(TS)". Non-String
     * entries and a null Vector are left alone.
     */
    protected void sanitizeColumnNames(Vector v, String prefix) {
        if (v == null) {
            return;
        }

        int size = v.size();
        for (int i = 0; i < size; i++) {
            Object o = v.get(i);
            if (o instanceof String) {
                String val = (String) o;
                // prefix names that contain neither a . nor a (
                if (val.indexOf(".") == -1 && val.indexOf("(") == -1) {
                    // A null prefix leaves the name unqualified, but it is still upper-cased and
                    // trimmed below.
                    val = (prefix == null) ? val : (prefix + "." + val);
                }
                // then trim and uppercase
                v.set(i, val.toUpperCase().trim());
            }
        }
    }

    /**
     * Reports whether name is already selected and, when update is true, makes sure it is: a bare
     * match is rewritten to prefix.name and a missing name is appended. With list
     * ["BC_TRANSACTIONS.STATUS"], name BC_TRANS_ID and prefix BC_TRANSACTIONS, nothing matches, so
     * "BC_TRANSACTIONS.BC_TRANS_ID" is appended and false is returned. Comparisons are
     * case-sensitive.
     */
    protected boolean checkRequiredColumn(Vector list, String name, String prefix, boolean update) {
        if (list == null) {
            return false;
        }

        boolean there = false;

        int size = list.size();
        for (int i = 0; i < size; i++) {
            Object o = list.get(i);
            if (o instanceof String) {
                String val = (String) o;
                // A qualified entry matches only as exactly prefix.name; with no prefix, the regex
                // accepts any qualifier, so both "A.NAME" and "B.NAME" match NAME.
                if (val.indexOf(".") != -1) {
                    there = (prefix != null) ? val.equals(prefix + "." + name) : val.matches("^(.+?\\.)?" + name
                            + "$");
                    if (there) {
                        break;
                    } else {
                        // An entry qualified with some other table does not count, and the scan
                        // goes on.
                        continue;
                    }
                } else {
                    there = val.equals(name);

                    if (there) {
                        // A bare match is upgraded to the qualified form so the selected name
                        // agrees with qualified ORDER BY and join columns.
                        if (update && prefix != null) {
                            list.set(i, prefix + "." + name);
                        }
                        break;
                    }
                }
            }
        }
        // Appended only when nothing matched; with a null prefix the bare name is added.
        if (update && !there) {
            list
                    .add(prefix == null ? name
                            : (prefix + "." + name));
        }
        return there;
    }

    /**
     * Three placeholders in the order poller type, bin index, queue id, matching the values list
     * built in queueCancel.
     */
    protected String queueCancelSqlString = "INSERT INTO BC_POLLER_INFO ( POLLER_TYPE, " + TransactionEntry.BININDEX
            + ", " + QueueTransactionEntry.QUEUE_ID + " ) VALUES ( ?, ?, ? )";

    /**
     * Same column list and placeholder order as the cancel insert; the two differ only in the
     * poller type value bound at run time.
     */
    protected String queueSendSqlString = "INSERT INTO BC_POLLER_INFO ( POLLER_TYPE, " + TransactionEntry.BININDEX
            + ", " + QueueTransactionEntry.QUEUE_ID + " ) VALUES ( ?, ?, ? )";

    /**
     * Four placeholders: poller type, bin index, transaction id, and AUX1, which resend fills with
     * the requesting user name.
     */
    protected String pollerSQLString = "INSERT INTO BC_POLLER_INFO ( POLLER_TYPE, " + TransactionEntry.BININDEX + ", "
            + "BC_TRANS_ID" + ", " + "AUX1" + "  ) VALUES ( ?, ?, ?, ? )";

    protected String resendMarkedTransSQLString = "SELECT " + "BC_TRANS_ID"
            + " FROM BC_POLLER_INFO where POLLER_TYPE = 'RESEND' ";

    /**
     * Lookup run before each queue insert; its three placeholders take the same poller type, bin
     * index and id values as the insert, in the same order, so one value list serves both
     * statements.
     */
    protected String checkResentTransSQLString = "SELECT " + "BC_TRANS_ID"
            + " FROM BC_POLLER_INFO where POLLER_TYPE = ? AND " + TransactionEntry.BININDEX + " = ? AND "
            + "BC_TRANS_ID" + " = ? ";
    

}
