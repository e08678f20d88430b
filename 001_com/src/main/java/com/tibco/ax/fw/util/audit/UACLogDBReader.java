/*
 * Reads audit log entries from two JDBC tables, BC_UACLOG for summaries and BC_UACLOG_DETAIL for
 * details, and returns them as record lists or as XML text. A query comes from a Criteria, which
 * callers build directly, buildCriteria builds from an XML condition list, or the argument-based
 * getSummaryLogs builds from its parameters. buildStmt turns that Criteria plus an optional column
 * list into a prepared statement. Each result row becomes a LogRecord or LogRecordDetail keyed by
 * column name, and at most maxlength rows are read per query. When fetchSub is set, each summary
 * row triggers a further detail query on its ID, and summaryToXml nests those details inside the
 * row; the cap and the flag are per-instance state used by every later query on the same reader.
 */
package com.tibco.ax.fw.util.audit;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.XMLDomHelper;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * Audit log reader, reading through JDBC.
 * 
 *
 */
public class UACLogDBReader implements IUACLogReader {
    /**
     * Row cap per query: 300 unless init finds the server property or setMaxEntries replaces it.
     */
    private int maxlength = 300;

    /**
     * When true, getSummaryLogs runs one extra detail query per summary row, and summaryToXml
     * nests the details inside that row.
     */
    private boolean fetchSub = false;

    private IRepository repo;

    /**
     * Shared, mutable lists filled once by the static block below; every instance and caller sees
     * the same contents.
     */
    public static List<String> contextItemTypeList = new ArrayList<String>();
    public static List<String> noUsedContextItemTypeList = new ArrayList<String>();

    public static List<String> actionList = new ArrayList<String>();
    static {
        contextItemTypeList.add("Participant");
        contextItemTypeList.add("BizAgreement");
        contextItemTypeList.add("InterfaceComponent");

        noUsedContextItemTypeList.add("InstallationInfo");
        noUsedContextItemTypeList.add("ItemConstraint");
        noUsedContextItemTypeList.add("UploadedFile");
        noUsedContextItemTypeList.add("KeyStoreItem");
        noUsedContextItemTypeList.add("ServerInfo");
        noUsedContextItemTypeList.add("PluginInfo");
        noUsedContextItemTypeList.add("ProtocolGrammar");
        noUsedContextItemTypeList.add("Role");
        noUsedContextItemTypeList.add("DomainType");
        noUsedContextItemTypeList.add("PartnerClassificationCode");
        noUsedContextItemTypeList.add("SupplyChainCode");
        noUsedContextItemTypeList.add("SecurityInfo");
        noUsedContextItemTypeList.add("MigrationInfo");
        noUsedContextItemTypeList.add("User");
        noUsedContextItemTypeList.add("Group");

        actionList.add("create");
        actionList.add("update");
        actionList.add("delete");
    }

    public UACLogDBReader(IRepository repo) {
        this.repo = repo;
        // init runs in the constructor, so the cap is read from server properties before any
        // query.
        init();
    }

    public void init() {
        IServerProperties bcProps = null;
        if (repo != null) {
            bcProps = repo.getSystemStore().getServerInfo().getBcProperties();
            // The property is read as an Integer; an absent property, or a null repo, leaves the
            // cap at 300.
            Integer value = (Integer) bcProps.getPropertyValue("bc.maxAuditLogEntriesPerView");
            if (value != null) {
                maxlength = value.intValue();
            }
        }
    }

    @Override
    public String getSummaryLogsToXML(Criteria whereclause, List<String> colNames) throws B2BException {
        // A null list, returned when no audit JDBC info is configured, still yields an empty
        // uaclog element from summaryToXml.
        List<LogRecord> logs = getSummaryLogs(whereclause, colNames);
        return summaryToXml(logs);
    }

    @Override
    public List<LogRecord> getSummaryLogs(Criteria whereclause, List<String> colNames) throws B2BException {
        // Returns null when the audit store has no JDBC info; repo must be non-null here, although
        // init tolerates a null repo.
        IJdbcInfo jdbcinfo = repo.getSystemStore().getServerInfo().getMonAndLog().getAudit().getJdbcInfo();
        if (jdbcinfo == null) {
            return null;
        }
        // The connection factory is initialised lazily from the repository on a summary query;
        // getDetailLogs does not do this, so it relies on the factory having been initialised
        // already.
        if (!DbAccessFactory.isDBFactoryInit()) {
            DbAccessFactory.init(repo);
        }
        DbAccess dbaccess = new DbAccess("", jdbcinfo);
        DBConnectionEntry connEntry = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            dbaccess.checkDBConnectionPool();
            connEntry = dbaccess.getDBConnection();
            conn = connEntry.getConnection();

            // Appends "ID" to the caller's column list when it is absent, so that list must accept
            // add; the ID column is what lets fetchSub look up the detail rows below.
            if (colNames != null) {
                checkRequiredColumn(colNames, "ID", true);
            }
            // Mutates the caller's Criteria: with no order-by clause, OPERATION_TIME is added, so
            // rows come back sorted by operation time.
            if (whereclause.getOrderByClause() == null) {
                whereclause.addOrderByColumn("OPERATION_TIME", 1);
            }

            stmt = buildStmt(conn, colNames, "BC_UACLOG", whereclause);

            stmt.execute();
            results = stmt.getResultSet();

            // A null result set returns null rather than an empty list, the same as missing JDBC
            // info.
            if (results == null) {
                return null;
            }
            List<LogRecord> logs = new ArrayList<LogRecord>();
            LogRecord log;
            Object v;
            ResultSetMetaData md = results.getMetaData();
            int columnCount = md.getColumnCount();
            int logEntryCount = 0;
            while (results.next()) {
                log = new LogRecord();
                log.setReader(this);
                for (int i = 1; i <= columnCount; i++) {
                    // Each value passes through the Oracle timestamp, MySQL timestamp and number
                    // normalisers in that order; null values are not stored, so a record has no
                    // field at all for a null column.
                    v = results.getObject(i);
                    v = JDBCUtil.handleOracleTS(v);
                    v = JDBCUtil.handleMySQLTS(v);
                    v = JDBCUtil.normalizeNumber(v);
                    if (v != null) {
                        String col = md.getColumnName(i);
                        log.setFieldValue(col, v);
                    }
                }
                // One extra query per summary row: the ID value is cast to String, all detail
                // columns are selected, and the details are capped by the same maxlength.
                if (fetchSub) {
                    List<LogRecordDetail> details = getDetailLogsByLogId((String) log.getFieldValue("ID"), null);
                    log.setDetails(details);
                }
                logs.add(log);
                logEntryCount++;
                // Worked: with maxlength 300 and 500 matching rows, 300 records return. Because
                // the check follows the add, a cap of 0 or less still returns one record when any
                // row matches.
                if (logEntryCount >= maxlength) {
                    break;
                }
            }
            return logs;
        }
        catch (Exception e) {
            throw new B2BException(e.getMessage(), e);
        }
        finally {
            // The result set and statement close in separate try blocks, so a failure closing one
            // still closes the other; close errors are only traced, and the connection returns to
            // the pool even after a query error.
            try {
                if (results != null) {
                    results.close();
                }
            }
            catch (Exception e) {
                TracerFactory.getTracer().error(
                        "UACLOG ERROR:" + e.getMessage());
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
                TracerFactory.getTracer().error(
                        "UACLOG ERROR:" + e.getMessage());
            }
            dbaccess.freeDBConnection(connEntry);
        }
    }

    @Override
    public String getDetailLogsToXML(Criteria whereclause, List<String> colNames) throws B2BException {
        // A null list from getDetailLogs, returned when no JDBC info is configured, becomes an
        // empty uaclog_detail element.
        List logs = getDetailLogs(whereclause, colNames);
        return detailToXml(logs);
    }

    @Override
    public List<LogRecordDetail> getDetailLogsByLogId(String logid, List<String> colNames) throws B2BException {
        // Matches detail rows whose LOG_ID equals the given summary ID; a B2BException raised
        // while building the condition is rethrown with the same message.
        Criteria where = new Criteria();
        try {
            where.addCondition(1, new Condition("LOG_ID", 0, logid));

        }
        catch (B2BException e) {
            throw new B2BException(e.getMessage(), e);
        }
        return getDetailLogs(where, colNames);
    }

    @Override
    public List<LogRecordDetail> getDetailLogs(Criteria whereclause, List<String> colNames) throws B2BException {
        IJdbcInfo jdbcinfo = repo.getSystemStore().getServerInfo().getMonAndLog().getAudit().getJdbcInfo();
        if (jdbcinfo == null) {
            return null;
        }

        // Follows the same flow as getSummaryLogs, minus the factory initialisation and the
        // default ordering.
        DbAccess dbaccess = new DbAccess("", jdbcinfo);
        DBConnectionEntry connEntry = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            dbaccess.checkDBConnectionPool();
            connEntry = dbaccess.getDBConnection();
            conn = connEntry.getConnection();

            // As in getSummaryLogs, a given column list always ends up selecting the detail row's
            // own ID as well.
            if (colNames != null) {
                checkRequiredColumn(colNames, "ID", true);
            }

            stmt = buildStmt(conn, colNames, "BC_UACLOG_DETAIL", whereclause);

            stmt.execute();

            List<LogRecordDetail> logs = new ArrayList<LogRecordDetail>();
            LogRecordDetail log;
            Object v;
            String col;
            results = stmt.getResultSet();
            ResultSetMetaData md = results.getMetaData();
            int columnCount = md.getColumnCount();
            int logEntryCount = 0;
            while (results.next()) {
                log = new LogRecordDetail();
                for (int i = 1; i <= columnCount; i++) {
                    v = results.getObject(i);
                    v = JDBCUtil.handleOracleTS(v);
                    v = JDBCUtil.handleMySQLTS(v);
                    v = JDBCUtil.normalizeNumber(v);
                    if (v != null) {
                        col = md.getColumnName(i);
                        log.setFieldValue(col, v);
                    }
                }
                logs.add(log);
                logEntryCount++;
                if (logEntryCount >= maxlength) {
                    break;
                }
            }
            return logs;

        }
        catch (Exception e) {
            throw new B2BException(e.getMessage(), e);
        }
        finally {
            try {
                if (results != null) {
                    results.close();
                }
            }
            catch (Exception e) {
                TracerFactory.getTracer().error(
                        "UACLOG ERROR:" + e.getMessage());
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
                TracerFactory.getTracer().error(
                        "UACLOG ERROR:" + e.getMessage());
            }
            dbaccess.freeDBConnection(connEntry);
        }
    }

    /**
     * Builds a uaclog element with one row element per record; attributes pass through a TreeMap,
     * so each row lists them sorted by field name.
     */
    private String summaryToXml(List logs) {
        StringBuffer buf = StringUtil.sb(1024);
        StringUtil.ln(buf, XmlParserUtil.toStartElement("uaclog"));
        if (logs == null) {
            StringUtil.ln(buf, XmlParserUtil.toEndElement("uaclog"));
            return buf.toString();
        }
        for (int i = 0; i < logs.size(); i++) {
            LogRecord log = (LogRecord) logs.get(i);
            Enumeration<String> fieldNames = log.getFieldNames();
            String fieldName;
            Map<String, Object> attrs = new TreeMap<String, Object>();
            while (fieldNames.hasMoreElements()) {
                fieldName = fieldNames.nextElement();
                attrs.put(fieldName, log.getFieldValue(fieldName));
            }
            // This checks the current fetchSub, not whether details were loaded: if the flag was
            // turned on after the query, details are null and the row is opened and closed with
            // nothing inside.
            if (fetchSub) {
                StringUtil.ln(
                        buf,
                        XmlParserUtil.formXmlElemWithAttrs("row", attrs));
                List<LogRecordDetail> details = log.getDetails();
                if (details != null) {
                    StringUtil.ln(buf, detailToXml(details));
                }
                StringUtil.ln(buf, XmlParserUtil.toEndElement("row"));
            }
            else {
                // Without details, the row is written by formXmlElemWithAttrsE and no separate end
                // tag is appended.
                StringUtil.ln(
                        buf,
                        XmlParserUtil.formXmlElemWithAttrsE("row", attrs));
            }
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("uaclog"));
        return buf.toString();
    }

    private String detailToXml(List logs) {
        StringBuffer buf = StringUtil.sb(1024);
        StringUtil.ln(
                buf,
                XmlParserUtil.toStartElement("uaclog_detail"));
        if (logs == null) {
            StringUtil.ln(buf, XmlParserUtil
                    .toEndElement("uaclog_detail"));
            return buf.toString();
        }
        // Detail attributes come straight from getFieldValues, so they follow that map's order,
        // unlike the sorted summary rows.
        for (int i = 0; i < logs.size(); i++) {
            LogRecordDetail log = (LogRecordDetail) logs.get(i);
            Map<String, Object> attrs = log.getFieldValues();
            StringUtil.ln(
                    buf,
                    XmlParserUtil.formXmlElemWithAttrsE("row", attrs));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("uaclog_detail"));
        return buf.toString();
    }

    @Override
    public Criteria buildCriteria(String xml) throws B2BException {
        // Example: a root holding <condition colname="USERNAME" operation="between" value1="a"
        // value2="m"/> yields one condition carrying the pair {"a","m"}. Any other operation text,
        // such as "like", yields a condition with value1 only, so no operation text other than
        // "between" changes the result.
        Criteria where = new Criteria();
        StringReader reader = new StringReader(xml);
        InputSource source = new InputSource(reader);
        Element root = null;

        try {
            DocumentBuilder docBuilder = XMLDomHelper.newDocBuilder();

            // A null builder skips parsing and returns an empty Criteria.
            if (docBuilder != null) {
                Document doc = docBuilder.parse(source);
                root = doc.getDocumentElement();
                NodeList children = root.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node n = children.item(i);
                    // Whitespace and other non-element children are skipped, and the root
                    // element's name is never checked.
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        if (n.getNodeName().equals("condition")) {
                            NamedNodeMap attrs = n.getAttributes();
                            String col = attrs.getNamedItem("colname").getNodeValue();
                            String operation = attrs.getNamedItem("operation").getNodeValue();
                            if (operation.equals("between")) {
                                String min = attrs.getNamedItem("value1").getNodeValue();
                                String max = attrs.getNamedItem("value2").getNodeValue();

                                where.addCondition(1, new Condition(col,
                                        2, new String[] {
                                                min, max }));
                            }
                            else {
                                String value = attrs.getNamedItem("value1").getNodeValue();
                                where.addCondition(1, new Condition(col, 0, value));
                            }
                        }
                        else {
                            // Any child element not named condition aborts the whole parse with
                            // this exception, which the catch below wraps again.
                            throw new B2BException("can not find the condition element");
                        }
                    }
                }
            }
            return where;
        }
        catch (Exception e) {
            throw new B2BException(e.getMessage(), e);
        }
    }

    @Override
    public void setMaxEntries(int maxEntries) {
        // Takes effect on the next summary or detail query; there is no range check, so a value of
        // 0 or less still lets one row through.
        this.maxlength = maxEntries;
    }

    @Override
    public void fetchDetailLogsWithSummary(boolean fetch) {
        this.fetchSub = fetch;
    }

    @Override
    public boolean getFetchOption() {
        return fetchSub;
    }

    /**
     * Returns whether name is among the list's String items; non-String items are skipped. With
     * update set and name absent, name is appended to the list itself, so ["USERNAME"] becomes
     * ["USERNAME","ID"].
     */
    private boolean checkRequiredColumn(List list, String name, boolean update) {
        if (list == null) {
            return false;
        }
        boolean there = false;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Object o = list.get(i);
            if (o instanceof String) {
                String val = (String) o;
                there = val.equals(name);
                if (there) {
                    break;
                }
            }
        }
        if (update && !there) {
            list.add(name);
        }
        return there;
    }

    private PreparedStatement buildStmt(Connection conn, List<String> colNames, String tabName, Criteria whereclause)
            throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select ");

        // Worked: ["ID","USERNAME"] on BC_UACLOG gives "select ID , USERNAME from BC_UACLOG"; a
        // null or empty list gives "select  *  from" followed by the table name.
        if (colNames == null || colNames.size() == 0) {
            sql.append(" * ");
        }
        else {
            Iterator<String> en = colNames.iterator();
            boolean firstColumn = true;
            while (en.hasNext()) {
                String columnName = en.next();
                if (firstColumn) {
                    sql.append(columnName);
                    firstColumn = false;
                }
                else {
                    sql.append(" , " + columnName);
                }
            }
        }
        sql.append(" from " + tabName);

        // buildWhereClause fills this list with the condition values in placeholder order; column
        // and table names go into the SQL text, while these values are bound as parameters.
        List<LogRecordDetail> columnValues = new ArrayList<LogRecordDetail>();
        String tmpwhere = whereclause.buildWhereClause(columnValues);

        PreparedStatement stmt = null;

        // A blank where clause leaves the statement without a where part and with nothing to bind.
        if (tmpwhere.trim().length() != 0) {
            stmt = conn.prepareStatement(sql.append(" where " + tmpwhere).toString());
            Object obj;
            ListIterator columnValuesIterator = columnValues.listIterator();
            int columnIndex = 1;
            while (columnValuesIterator.hasNext()) {
                obj = columnValuesIterator.next();
                // Parameters are numbered from 1 in list order, matching the placeholders in
                // tmpwhere.
                JDBCUtil.setStatementValue(conn, stmt, columnIndex++, "", "", obj);
            }
        }
        else {
            stmt = conn.prepareStatement(sql.toString());
        }
        return stmt;
    }

    @Override
    public List<LogRecord> getSummaryLogs(String user, String action, Date start, Date end, String contextTarget,
            String contextType, boolean isInternal) throws B2BException {
        // Only non-null arguments add a condition, while IS_INTERNAL is always added, as 1 or 0.
        Criteria whereclause = new Criteria();
        if (user != null) {
            whereclause.addCondition(1, new Condition("USERNAME", 0, user));
        }
        if (action != null) {
            whereclause.addCondition(1, new Condition("OPERATION_ACTION", 0, action));
        }
        if (contextTarget != null) {
            whereclause.addCondition(1, new Condition("CONTEXT_LEVEL_NAME", 0, contextTarget));
        }
        if (contextType != null) {
            whereclause.addCondition(1, new Condition("CONTEXT_LEVEL_TYPE", 0, contextType));
        }
        whereclause.addCondition(1, new Condition("IS_INTERNAL", 0, isInternal ? 1 : 0));
        // Start and end are formatted as yyyy-MM-dd strings, so their time of day is dropped
        // before they reach the conditions.
        if (start != null) {
            whereclause.addCondition(1, new Condition("OPERATION_TIME", 4,
                    new SimpleDateFormat("yyyy-MM-dd").format(start)));
        }
        if (end != null) {
            whereclause.addCondition(1, new Condition("OPERATION_TIME", 3,
                    new SimpleDateFormat("yyyy-MM-dd").format(end)));
        }
        // These sixteen fixed columns leave out ID; the Criteria overload appends it, so seventeen
        // columns are selected. Because this Criteria has no order-by clause, the results are
        // sorted by OPERATION_TIME.
        List<String> cols = new ArrayList<String>();
        cols.add("TRANSACTION_ID");
        cols.add("OID");
        cols.add("OBJ_NAME");
        cols.add("OBJ_TYPE");
        cols.add("USERNAME");
        cols.add("USER_CATEGORY");
        cols.add("USER_PARTNER_OID");
        cols.add("OPERATION_ACTION");
        cols.add("OPERATION_TARGET");
        cols.add("OPERATION_TIME");
        cols.add("SESSION_ID");
        cols.add("OWNER_OID");
        cols.add("CONTEXT_LEVEL_OID");
        cols.add("CONTEXT_LEVEL_NAME");
        cols.add("CONTEXT_LEVEL_TYPE");
        cols.add("IS_INTERNAL");

        List<LogRecord> logList = null;
        logList = getSummaryLogs(whereclause, cols);
        return logList;
    }

    /**
     * Splits a ':'-separated operation target into name/decoded-value pairs.
     * Stops at the first malformed entry and returns what was parsed so far.
     */
    public static String[][] parseOperationTarget(String ot) {
        // Null input returns null, not an empty array.
        if (ot == null) {
            return (String[][]) null;
        }
        String[] targets = ot.split(":");
        // Rows are allocated for every entry up front, so after an early return the unparsed rows
        // stay {null, null}.
        String[][] ret = new String[targets.length][2];
        String tmp;
        for (int i = 0; i < targets.length; i++) {
            tmp = targets[i];
            try {
                // Worked: "A?x=B" gives {"A", decode("B")}. An entry without "?" makes
                // substring(0, -1) throw, which ends parsing. An entry without "=" does not throw:
                // indexOf gives -1, plus one is 0, so the whole entry is decoded as the value.
                ret[i][0] = tmp.substring(0, tmp.indexOf("?"));
                ret[i][1] = UACLogger.decode(tmp.substring(tmp.indexOf("=") + "=".length(), tmp.length()));
            }
            catch (IndexOutOfBoundsException e) {
                return ret;
            }
        }
        return ret;
    }

}
