package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.B2BException;

import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

/**
 * Implements DbAccess to retrieve report information using SQL "group by" statements.
 */
public class ReportAccessImpl extends DbAccess implements IReportAccess {

    /** database name */
    protected final static String REPORT_ACCESS_DBNAME = "ReportAccess";
    /**
     * Kept so that report queries can reach the item store repository needed by
     * LogFilterGenerator.
     */
    protected IJdbcInfo mJdbcInfo;

    /**
     * These aliases are read back from every result row, so they must match the aliases that
     * generateColumnNames(true) emits.
     */
    protected final static String COLUMN_YEAR = "YEAR";
    protected final static String COLUMN_MONTH = "MONTH";
    protected final static String COLUMN_DAY = "DAY";
    protected final static String COLUMN_COUNT = "COUNT";

    public ReportAccessImpl(IJdbcInfo jdbcInfo) {
        super(REPORT_ACCESS_DBNAME,jdbcInfo);
        mJdbcInfo = jdbcInfo;
    }

    /**
     * Method to retrieve outbound transactions aggregated by day for a given timeframe.
     * @param fromDate start of timeframe
     * @param toDate end of timeframe
     * @param protocolName name of protocol
     * @return resultset of transactions
     */
    @Override
    public HashMap getOutboundTransactions(Date fromDate, Date toDate, String protocolName)
            throws B2BException {

        // Outbound means the host initiated the transaction, so HOST_INITIATES must be true.
        return getReportData(fromDate, toDate, protocolName, false);
    }

    /**
     * Method to retrieve inbound transactions aggregated by day for a given timeframe.
     * @param fromDate start of timeframe
     * @param toDate end of timeframe
     * @param protocolName name of protocol
     * @return resultset of transactions
     */
    @Override
    public HashMap getInboundTransactions(Date fromDate, Date toDate, String protocolName)
            throws B2BException {

        // Inbound means the host did not initiate the transaction, so HOST_INITIATES must be
        // false.
        return getReportData(fromDate, toDate, protocolName, true);
    }

    /**
     * Method to get date-based inbound or outbound transactions and their respective counts
     * @param fromDate
     * @param toDate
     * @param protocolName
     * @param inBound
     * @return HashMap consisting of <Date day, Integer count>
     * @throws B2BException
     */
    private HashMap getReportData(Date fromDate, Date toDate, String protocolName, boolean inBound)
            throws B2BException {

        // The result maps the date of each day, at local midnight, to that day's row count, with
        // one entry per grouped day.
        try {
            //get column names to group by for the WHERE clause
            Vector columnNames = generateColumnNames(false);
            //we should check stand clause here to see what date condition we should use
            Date[] betweenDates = {new java.sql.Date(fromDate.getTime()), new java.sql.Date(toDate.getTime())};
            //set condition according to protocolName
            Condition condition = new Condition(
                    AuditTransactionContext.PROTOCOL_NAME, 0, protocolName);
            Criteria criteria = new Criteria(condition);
            //set condition to define the between date condition
            condition = new Condition(AuditTransactionContext.TIMESTAMP,
                    2, betweenDates);
            criteria.addCondition(1, condition);
            //set condition to define inbound or outbound type of transactions
            //determines what type of data is acquired
            if (inBound) {
                condition = new Condition(AuditTransactionContext.HOST_INITIATES,
                        0, new Boolean(false));
            } else {
                condition = new Condition(AuditTransactionContext.HOST_INITIATES,
                        0, new Boolean(true));
            }

            criteria.addCondition(1, condition);
            //convert to array in order to perfrom group by clause
            String[] groupByColumns = new String[columnNames.size()];
            // Because the array passed in is already the right size, toArray fills it and returns
            // the same array.
            groupByColumns = (String[]) columnNames.toArray(groupByColumns);
            // Grouping and ordering use the bare expressions without aliases, while the select
            // list uses the aliased form of the same expressions, so each returned row stands for
            // exactly one day.
            criteria.addGroupByClause(groupByColumns);
            criteria.addOrderByClause(groupByColumns);

            LogFilterGenerator filter = new LogFilterGenerator(
                    mJdbcInfo.getItemStore().getRepository(), this);

            // The filter is applied to the criteria before the retrieval below.
            filter.generateFilter(criteria);
            //we generate a new column name with a select statement in it
            Vector selectColumns = generateColumnNames(true);
            //get transactions according to criteria
            Vector resultSet = retrieveTransactionEntry(criteria, selectColumns);
            Enumeration en = resultSet.elements();
            HashMap result = new HashMap();
            while (en.hasMoreElements()) {
                TransactionEntry transEntry = (TransactionEntry) en.nextElement();
                Object yearObj = transEntry.getFieldValue(ReportAccessImpl.COLUMN_YEAR);
                // Drivers return these numbers as Integer or Long depending on the database, and
                // the year's type is taken to hold for all four columns.
                if (yearObj instanceof Integer) {
                    Integer year = (Integer) transEntry.getFieldValue(ReportAccessImpl.COLUMN_YEAR);
                    Integer month = (Integer) transEntry.getFieldValue(ReportAccessImpl.COLUMN_MONTH);
                    Integer day = (Integer) transEntry.getFieldValue(ReportAccessImpl.COLUMN_DAY);
                    Integer count = (Integer) transEntry.getFieldValue(ReportAccessImpl.COLUMN_COUNT);
                    // GregorianCalendar months start at zero, so a MONTH of 1 becomes 0 (January)
                    // and a MONTH of 12 becomes 11; the time fields stay zero, giving midnight.
                    result.put(new GregorianCalendar(year.intValue(), month.intValue() - 1, day.intValue()).getTime(), count);
                } else {
                    Long year = (Long) transEntry.getFieldValue(ReportAccessImpl.COLUMN_YEAR);
                    Long month = (Long) transEntry.getFieldValue(ReportAccessImpl.COLUMN_MONTH);
                    Long day = (Long) transEntry.getFieldValue(ReportAccessImpl.COLUMN_DAY);
                    Long count = (Long) transEntry.getFieldValue(ReportAccessImpl.COLUMN_COUNT);
                    // The count is narrowed to int so that values in the map are always Integer.
                    Integer intCount = new Integer(count.intValue());
                    result.put(new GregorianCalendar(year.intValue(), month.intValue() - 1, day.intValue()).getTime(), intCount);
                }
            }
            return result;
        } catch (B2BException e) {
            throw new B2BException("Error retrieving report data Outbound transactions.", e);
        }
    }

    /**
     * Get transactions by transaction status and aggregated by day.
     * @param fromDate start of timeframe
     * @param toDate end of timeframe.
     * @param protocolName name of protocol
     * @param status status of transactions to be retrieved
     * @return transactions that have status given.
     */
    @Override
    public HashMap getTransactionsByStatus(Date fromDate, Date toDate, String protocolName, String status) throws B2BException {
        // The result has the same shape as getReportData, but there is no direction filter and
        // rows must match the given status instead.
        try {
            //get column names to group by for the WHERE clause
            Vector columnNames = generateColumnNames(false);
            //we should check stand clause here to see what date condition we should use
            Date[] betweenDates = {new java.sql.Date(fromDate.getTime()), new java.sql.Date(toDate.getTime())};
            //set condition according to protocolName
            Condition condition = new Condition(
                    AuditTransactionContext.PROTOCOL_NAME, 0, protocolName);
            Criteria criteria = new Criteria(condition);
            //set condition to define the between date condition
            condition = new Condition(AuditTransactionContext.TIMESTAMP,
                    2, betweenDates);
            criteria.addCondition(1, condition);
            //set condition to match the given status
            condition = new Condition("STATUS", 1, status);

            criteria.addCondition(1, condition);
            //convert to array in order to perfrom group by clause
            String[] groupByColumns = new String[columnNames.size()];
            groupByColumns = (String[]) columnNames.toArray(groupByColumns);
            criteria.addGroupByClause(groupByColumns);
            criteria.addOrderByClause(groupByColumns);
            LogFilterGenerator filter = new LogFilterGenerator(
                    mJdbcInfo.getItemStore().getRepository(), this);
            filter.generateFilter(criteria);
            //we generate a new column name with a select statement in it
            Vector selectColumns = generateColumnNames(true);
            //get transactions according to criteria
            Vector resultSet = retrieveTransactionEntry(criteria, selectColumns);
            Enumeration en = resultSet.elements();
            HashMap result = new HashMap();
            while (en.hasMoreElements()) {
                TransactionEntry transEntry = (TransactionEntry) en.nextElement();
                Object yearObj = transEntry.getFieldValue(ReportAccessImpl.COLUMN_YEAR);
                if (yearObj instanceof Integer) {
                    Integer year = (Integer) transEntry.getFieldValue(ReportAccessImpl.COLUMN_YEAR);
                    Integer month = (Integer) transEntry.getFieldValue(ReportAccessImpl.COLUMN_MONTH);
                    Integer day = (Integer) transEntry.getFieldValue(ReportAccessImpl.COLUMN_DAY);
                    Integer count = (Integer) transEntry.getFieldValue(ReportAccessImpl.COLUMN_COUNT);
                    result.put(new GregorianCalendar(year.intValue(), month.intValue() - 1, day.intValue()).getTime(), count);
                } else {
                    Long year = (Long) transEntry.getFieldValue(ReportAccessImpl.COLUMN_YEAR);
                    Long month = (Long) transEntry.getFieldValue(ReportAccessImpl.COLUMN_MONTH);
                    Long day = (Long) transEntry.getFieldValue(ReportAccessImpl.COLUMN_DAY);
                    Long count = (Long) transEntry.getFieldValue(ReportAccessImpl.COLUMN_COUNT);
                    // Unlike getReportData, a null count is kept as null rather than unboxed.
                    Integer intCount = count == null ? null : new Integer(count.intValue());
                    result.put(new GregorianCalendar(year.intValue(), month.intValue() - 1, day.intValue()).getTime(), intCount);
                }
            }
            return result;
        } catch (B2BException e) {
            throw new B2BException("Error retrieving report data Outbound transactions.", e);
        }
    }

    /**
     * Registers the database implementations for the given database type with the Factory.
     */
    public static void init() {
        // Registration uses the same name the constructor passes to super, and a failure is
        // printed rather than thrown.
        try {
            DbAccessFactory.registerDbAccessImpl(REPORT_ACCESS_DBNAME, ReportAccessImpl.class.getName(), IReportAccess.REPORTING_PARAMS, null, null, null);
        } catch (B2BException e) {
            e.printStackTrace();
        }
    }

    /**
     * Worker method to get distinct column names and determine what database dependent method to execute.
     * @param forSelect
     * @return
     * @throws B2BException
     */
    private Vector generateColumnNames(boolean forSelect) throws B2BException {
        // The order is year, month and day, followed by the count only when forSelect is set;
        // Oracle has no YEAR(), MONTH() or DAY() functions, so it extracts each part from TS with
        // TO_CHAR and converts it back with TO_NUMBER.
        Vector columnNames = new Vector();
        try {
            String dbType = getDBType();
            if (JDBCUtil.isDB(dbType, "Oracle")) {
                columnNames.add("TO_NUMBER(TO_CHAR(TS,'YYYY')) " + (forSelect ? ReportAccessImpl.COLUMN_YEAR : ""));
                columnNames.add("TO_NUMBER(TO_CHAR(TS,'MM'))  " + (forSelect ? ReportAccessImpl.COLUMN_MONTH : ""));
                columnNames.add("TO_NUMBER(TO_CHAR(TS,'DD'))  " + (forSelect ? ReportAccessImpl.COLUMN_DAY : ""));
                if (forSelect) columnNames.add("COUNT(*) " + ReportAccessImpl.COLUMN_COUNT);
            } else {
                columnNames.add("YEAR(TS) " + (forSelect ? " AS " + ReportAccessImpl.COLUMN_YEAR : ""));
                columnNames.add("MONTH(TS) " + (forSelect ? "  AS " + ReportAccessImpl.COLUMN_MONTH : ""));
                columnNames.add("DAY(TS) " + (forSelect ? "   AS " + ReportAccessImpl.COLUMN_DAY : ""));
                if (forSelect) columnNames.add("COUNT(*) AS " + ReportAccessImpl.COLUMN_COUNT);
            }
            return columnNames;
        } catch (B2BException e) {
            throw new B2BException("Error identifying database.");
        }
    }
}
