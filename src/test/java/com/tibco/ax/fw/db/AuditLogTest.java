package com.tibco.ax.fw.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.alert.AlertDBAccess;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.audit.LogRecord;
import com.tibco.ax.fw.util.audit.LogRecordDetail;
import com.tibco.ax.fw.util.audit.UACLogDBReader;
import com.tibco.ax.fw.util.audit.UACLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J32: an audit summary and its NR row, written through the audit log handle with the server's
 * async audit setting off, read back from embedded HSQLDB. Message rows are not written by the
 * code: their BIN index comes from JDBCUtil.getNewSequenceNumber, which has no HSQLDB branch.
 * The user-activity rows that UACLogger applies are read back through UACLogDBReader.
 * J45: the written transactions queried through LogViewImpl by time, status, protocol and
 * partner, and one transaction's detail read.
 */
public class AuditLogTest {
    static final String URL = "jdbc:hsqldb:mem:auditlog";
    static IJdbcInfo sJdbc;
    static IRepository sRepo;

    static AuditTransactionContext write(String tp, String status, long ts) throws Exception {
        AuditTransactionContext context = DbAccessFactory.createAuditTransactionContext();
        context.setSummaryField("PROTOCOL_NAME", "AS2");
        context.setSummaryField("TP", tp);
        context.setSummaryField(AuditTransactionContext.TIMESTAMP, new Timestamp(ts));
        context.setStatus(status);
        DbAccessFactory.getAuditLogHandle().auditLog(context, null);
        return context;
    }

    /** Answers the repository getters that DbAccessFactory.init reads; other getters give defaults. */
    static Object settings(final Class<?> type, final Map<String, Object> values) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                String n = m.getName();
                if (n.equals("hashCode")) return System.identityHashCode(proxy);
                if (n.equals("equals")) return proxy == args[0];
                if (values.containsKey(n)) return values.get(n);
                Class<?> r = m.getReturnType();
                if (r == boolean.class) return Boolean.FALSE;
                if (r == int.class) return 0;
                if (r == long.class) return 0L;
                if (r == Map.class) return new HashMap<Object, Object>();
                return r.isInterface() ? settings(r, values) : null;
            }
        });
    }

    @BeforeClass
    public static void setUp() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "SA", ""); Statement s = c.createStatement()) {
            for (String t : new String[] { "BC_TRANSACTIONS", "BC_NR_TRANSACTIONS" }) {
                s.execute("CREATE TABLE " + t + " (BC_TRANS_ID VARCHAR(64) PRIMARY KEY, PROTOCOL_NAME VARCHAR(64),"
                        + " TP VARCHAR(255), STATUS VARCHAR(64), TS TIMESTAMP)");
            }
            s.execute("CREATE TABLE BC_UACLOG (ID VARCHAR(64), TRANSACTION_ID VARCHAR(64), OID VARCHAR(64), OBJ_NAME VARCHAR(255),"
                    + " OBJ_TYPE VARCHAR(64), USERNAME VARCHAR(255), USER_CATEGORY VARCHAR(64), USER_PARTNER_OID VARCHAR(64),"
                    + " OPERATION_ACTION VARCHAR(64), OPERATION_TARGET VARCHAR(1024), OPERATION_TIME TIMESTAMP, SESSION_ID VARCHAR(64),"
                    + " OWNER_OID VARCHAR(64), CONTEXT_LEVEL_OID VARCHAR(64), CONTEXT_LEVEL_NAME VARCHAR(255),"
                    + " CONTEXT_LEVEL_TYPE VARCHAR(64), IS_INTERNAL INT)");
            s.execute("CREATE TABLE BC_UACLOG_DETAIL (ID VARCHAR(64), LOG_ID VARCHAR(64), PROPERTY VARCHAR(255), OLD_VALUE VARCHAR(3000),"
                    + " NEW_VALUE VARCHAR(3000), OPERATION_TIME TIMESTAMP, PROTOCOL VARCHAR(64), PROPERTY_LABELKEY VARCHAR(255),"
                    + " OLD_VALUE_NAME VARCHAR(255), NEW_VALUE_NAME VARCHAR(255))");
            s.execute("CREATE TABLE BC_MESSAGES (BC_TRANS_ID VARCHAR(64), BININDEX BIGINT, STATUS VARCHAR(64),"
                    + " DESCRIPTION VARCHAR(255), TS TIMESTAMP)");
        }
        Map<String, Object> v = new HashMap<String, Object>();
        v.put("getName", "auditdb");
        v.put("getJdbcDriver", "org.hsqldb.jdbc.JDBCDriver");
        v.put("getJdbcUrl", URL);
        v.put("getUsername", "SA");
        v.put("getPasswordAsString", "");
        v.put("getPrivProcType", BCTransportType.HTTP);
        v.put("isSuperSuper", Boolean.TRUE); // the viewing user sees every partner
        sJdbc = (IJdbcInfo) settings(IJdbcInfo.class, v);
        sRepo = (IRepository) settings(IRepository.class, v);
        LogViewImpl.init(sRepo);
        AlertDBAccess.init();
    }

    @Test
    public void auditAndNrRowsAreWritten() throws Exception {
        AuditTransactionContext context = write("Partner1", "COMPLETED", System.currentTimeMillis());
        DbAccessFactory.getAuditLogHandle().nrLog(context, null);

        for (String table : new String[] { "BC_TRANSACTIONS", "BC_NR_TRANSACTIONS" }) {
            try (Connection c = DriverManager.getConnection(URL, "SA", "");
                    ResultSet rs = c.createStatement().executeQuery("SELECT PROTOCOL_NAME, TP, STATUS FROM " + table
                            + " WHERE BC_TRANS_ID = '" + context.getContextID() + "'")) {
                assertTrue(table, rs.next());
                assertEquals(table, "AS2/Partner1/COMPLETED", rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3));
            }
        }
    }

    @Test
    public void transactionsAreQueriedByTimeStatusPartnerAndDetail() throws Exception {
        long now = System.currentTimeMillis();
        AuditTransactionContext done = write("Acme", "COMPLETED", now - 3600000L);
        write("Acme", "ERROR", now - 3600000L);
        write("Acme", "COMPLETED", now - 10 * 86400000L);
        write("Other", "COMPLETED", now - 3600000L);
        try (Connection c = DriverManager.getConnection(URL, "SA", "")) {
            c.createStatement().execute("INSERT INTO BC_MESSAGES VALUES ('" + done.getContextID() + "', 1, 'COMPLETED', 'MDN received', NULL)");
        }

        LogViewImpl view = new LogViewImpl(sJdbc);
        Criteria partner = new Criteria(new Condition("TP", 0, "Acme"));
        Vector found = view.getAuditTransactions(new Date(now - 86400000L), new Date(now), "COMPLETED", "AS2", null, partner);
        assertEquals(1, found.size());
        TransactionContext summary = (TransactionContext) found.get(0);
        assertEquals(done.getContextID(), summary.getContextID());

        Vector detail = view.retrieveTransactionEntry(summary);
        assertEquals(1, detail.size());
        assertEquals("MDN received", ((TransactionEntry) detail.get(0)).getFieldValue("DESCRIPTION"));
    }

    @Test
    public void userActivityIsWrittenAndRead() throws Exception {
        LogRecord record = new LogRecord("p1", "Acme", "Participant", null, null, "update", "Participant=Acme",
                new Date(), "s1", "p1", "Acme", "Participant", 0);
        record.getDetails().add(new LogRecordDetail("old", "new", "description", new Date(), "AS2", null, null, null));
        UACLogger logger = new UACLogger(sRepo);
        logger.getLogs().add(record);
        logger.apply();

        UACLogDBReader reader = new UACLogDBReader(sRepo);
        reader.fetchDetailLogsWithSummary(true);
        List<LogRecord> logs = reader.getSummaryLogs(new Criteria(new Condition("OBJ_NAME", 0, "Acme")), null);
        assertEquals(1, logs.size());
        assertEquals("ANONYMOUS", logs.get(0).getFieldValue("USERNAME"));
        assertEquals("new", logs.get(0).getDetails().get(0).getFieldValue("NEW_VALUE"));
    }
}
