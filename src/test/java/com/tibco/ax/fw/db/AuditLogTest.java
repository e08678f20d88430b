package com.tibco.ax.fw.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.alert.AlertDBAccess;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.scheduler.SchdTaskContext;
import com.tibco.ax.fw.runtime.scheduler.Scheduler;
import com.tibco.ax.fw.runtime.scheduler.SchedulerPersist;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.GUISendRvMsg;
import com.tibco.ax.fw.util.JsonLogQuery;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The interior server started through its launcher with its runtime, audit and NR logs on a
 * MariaDB database made by InstallRuntimeDDL; a partner's posts are delivered to the private
 * process on the bus. The post's transaction and message rows, with host and partner, and a
 * configuration change's user-activity row. The transactions listed through LogViewImpl and
 * JsonLogQuery by date and protocol, after the console's initialisation. A delivered
 * transaction that the log view marks for resending is delivered again by the resend poller; of
 * two scheduled requests, one is cancelled by the console's request on the bus and the other,
 * queued, is sent by the queue poller when the log view marks it for sending; a request of the
 * private process that the log view cancels while the partner has not answered is not
 * acknowledged. A task a protocol registers is sent by the scheduler poller when due.
 */
public class AuditLogTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    /** The MariaDB database of the server's runtime, audit and NR logs */
    static String sLogsUrl;
    static TibrvRvdTransport sBus;
    static final BlockingQueue<TibrvMsg> sDelivered = new ArrayBlockingQueue<TibrvMsg>(10);

    @BeforeClass
    public static void start() throws Exception {
        sLogsUrl = BmhRuntime.sStartLogDb(sTmp.getRoot());
        InteriorServerFixture.sProperties.put("bc.tx.resend.enabled", Boolean.TRUE);
        InteriorServerFixture.sProperties.put("bc.tx.resend.pollingInterval", Integer.valueOf(1));
        InteriorServerFixture.sProperties.put("bc.queue.poller.enabled", Boolean.TRUE);
        InteriorServerFixture.sProperties.put("bc.queue.poller.pollingInterval", Integer.valueOf(1));
        InteriorServerFixture.sProperties.put("bc.tx.terminator.enabled", Boolean.TRUE);
        InteriorServerFixture.sProperties.put("bc.tx.terminator.pollingInterval", Integer.valueOf(1));
        InteriorServerFixture.sProperties.put("bc.task.scheduler.enabled", Boolean.TRUE);
        InteriorServerFixture.sProperties.put("bc.task.scheduler.pollingInterval", Integer.valueOf(1));
        Properties misc = new Properties();
        misc.setProperty(RuntimeConstants.PROP_MSHBMH_MISCMSG_SUFFIX, "MISC");
        InteriorServerFixture.server(sTmp.getRoot(), null, misc, null, sLogsUrl, null);
        Tibrv.open();
        TibrvQueue q = new TibrvQueue();
        sBus = new TibrvRvdTransport(InteriorServerFixture.BUS_SERVICE, null, "tcp:" + InteriorServerFixture.BUS_PORT);
        new TibrvListener(q, (l, msg) -> sDelivered.offer(msg), sBus,
            "AX.BC.inst1." + InteriorServerFixture.PROTOCOL + ".RESPONDER.REQUEST", null);
        new TibrvDispatcher(q);
    }

    @AfterClass
    public static void stop() {
        sBus.destroy();
    }

    /** A partner's post, delivered to the private process; its transaction's ID */
    static String post() throws Exception {
        assertEquals(200, InteriorServerFixture.postToLauncher(InteriorServerFixture.PARTNER,
            InteriorServerFixture.PARTNER_PASSWORD).getResponseCode());
        TibrvMsg msg = sDelivered.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing delivered", msg);
        // the audit log is written behind the message
        String sql = "SELECT BC_TRANS_ID FROM BC_TRANSACTIONS WHERE STATUS = 'COMPLETED' AND USER_TRANS_ID = ?";
        Object user = ((TibrvMsg) msg.get("^data^")).get("transactionID");
        for (int i = 0; i < 40 && query(sql, user) == null; i++) {
            Thread.sleep(250);
        }
        return query(sql, user);
    }

    /** The rows of the query with the values given, their columns joined by '/' */
    static String query(String sql, Object... values) throws Exception {
        StringBuilder b = new StringBuilder();
        try (Connection c = DriverManager.getConnection(sLogsUrl, "root", "");
            PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        b.append(b.length() == 0 ? "" : "/").append(rs.getString(i));
                    }
                }
            }
        }
        return b.length() == 0 || b.toString().equals("null") ? null : b.toString();
    }

    /** What the admin console does before it shows the logs */
    static LogViewImpl console(IRepository repo) throws Exception {
        DbAccessFactory.init(repo);
        AlertDBAccess.init();
        QueueAccessImpl.init();
        LogViewImpl.init(repo);
        return new LogViewImpl(repo.getSystemStore().getServerInfo().getMonAndLog().getAudit().getJdbcInfo());
    }

    /** The transaction as the log view lists the protocol's transactions of the last hour */
    static TransactionContext listed(LogViewImpl view, String id) throws Exception {
        Date now = new Date();
        for (Object o : view.getAuditTransactions(new Date(now.getTime() - 3600000L), new Date(now.getTime() + 60000L),
            "ANY", InteriorServerFixture.PROTOCOL, null, null)) {
            if (id.equals(((TransactionContext) o).getContextID())) {
                return (TransactionContext) o;
            }
        }
        return null;
    }

    @Test
    public void messageAndAdminActionAreLogged() throws Exception {
        String id = post();
        assertEquals("EDI/Host1/Partner1/false/COMPLETED", query("SELECT PROTOCOL_NAME, HOSTNAME, TPNAME, HOST_INITIATES,"
            + " STATUS FROM BC_TRANSACTIONS WHERE BC_TRANS_ID = ?", id));
        String states = query("SELECT STATE FROM BC_MESSAGES WHERE BC_TRANS_ID = ? ORDER BY BININDEX", id);
        assertTrue(states, states.startsWith("RECEIVED_FROM_TP/") && states.endsWith("/SEND_TO_PP"));

        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        r.getPProfileStore().addPartnerProfile("Acme").setActive(true);
        r.apply();
        r.close();
        assertEquals("ANONYMOUS/create", query("SELECT USERNAME, OPERATION_ACTION FROM BC_UACLOG WHERE OBJ_NAME = 'Acme'"));
    }

    @Test
    public void transactionsAreListedByDateAndProtocol() throws Exception {
        post();
        String id = post();
        IRepository repo = ConfigurationRepository.dft().open(null);
        LogViewImpl view = console(repo);
        Date now = new Date();
        assertNotNull(listed(view, id));
        // a later page of one row
        assertEquals(1, view.getAuditTransactions(new Date(now.getTime() - 3600000L), new Date(now.getTime() + 60000L),
            "ANY", InteriorServerFixture.PROTOCOL, null, null, 1, 1, true).size());
        assertEquals(0, view.getAuditTransactions(new Date(now.getTime() - 3600000L), now, "ANY", "OTHER", null, null).size());
        String json = JsonLogQuery.getInstance(view, repo, null).searchTxnList("ANY", InteriorServerFixture.PROTOCOL,
            new Date(now.getTime() - 3600000L), new Date(now.getTime() + 60000L), new Criteria(), new Vector<String>(), 0, 10, "test");
        assertTrue(json, json.contains(id));
        JSONObject page = (JSONObject) new JSONParser().parse(json);
        assertEquals(json, (long) ((JSONArray) page.get("rows")).size(), page.get("totalRows"));
        // without criteria of the caller's, the total keeps to the protocol too
        json = JsonLogQuery.getInstance(view, repo, null).searchTxnList("ANY", "OTHER",
            new Date(now.getTime() - 3600000L), new Date(now.getTime() + 60000L), null, new Vector<String>(), 0, 10, "test");
        assertEquals(json, 0L, ((JSONObject) new JSONParser().parse(json)).get("totalRows"));
        // the console's search capped at one row, of the two posted
        json = JsonLogQuery.getInstance(view, repo, null).search(Arrays.asList(new Condition(AuditTransactionContext.PROTOCOL_NAME,
            0, InteriorServerFixture.PROTOCOL)), new Vector<String>(), 1, "test", "TransactionList");
        assertEquals(json, 1, ((JSONArray) ((JSONObject) new JSONParser().parse(json)).get("rows")).size());
    }

    @Test
    public void deliveredTransactionIsResent() throws Exception {
        String resent = post();
        IRepository repo = ConfigurationRepository.dft().open(null);
        LogViewImpl view = console(repo);
        Date now = new Date();
        Vector details = new Vector();
        for (Object o : view.getResendTransactions(new Date(now.getTime() - 3600000L), new Date(now.getTime() + 60000L),
            InteriorServerFixture.PROTOCOL, "ANY", "ANY", "TIBRV", null, null, true)) {
            ResendTransactionSummary summary = (ResendTransactionSummary) o;
            if (resent.equals(summary.getContextID())) {
                details.addAll(summary.getTransactionDetails());
            }
        }
        assertEquals(1, details.size());
        view.resend(details, "admin");
        TibrvMsg again = sDelivered.poll(20, TimeUnit.SECONDS);
        assertNotNull("not resent", again);
    }

    @Test
    public void scheduledRequestIsCancelledOnRequestAndQueuedOneSent() throws Exception {
        String cancelled = post(), queued = post();
        // each logged request scheduled for later, as a protocol schedules its private process's requests
        for (String id : new String[] { cancelled, queued }) {
            String bin = query("SELECT BININDEX FROM BC_MESSAGES WHERE RESEND = 'Y' AND BC_TRANS_ID = ?", id);
            SchedulerPersist.getInstance().addSchdTransmission("inst1", InteriorServerFixture.PROTOCOL, "1.0", id,
                "RequestFromPPScheduled", "EDI:InitiatorRequest", null, InteriorServerFixture.HOST,
                InteriorServerFixture.PARTNER, "", new Date(System.currentTimeMillis() + 3600000L), "PENDING", 1, id, bin,
                null, null, null, null);
            QueueTransactionEntry entry = DbAccessFactory.createQueueTransactionEntry();
            entry.setQueueID(id);
            entry.setProtocolName(InteriorServerFixture.PROTOCOL);
            entry.setStatus("PENDING");
            entry.setAux2(bin);
            entry.setAux3(id);
            entry.setAux6("RequestFromPPScheduled");
            entry.setTransactionEntryField(TransactionEntry.BININDEX, Long.valueOf(bin));
            SchedulerPersist.getInstance().queue(entry);
        }
        // the console cancels one on the bus
        System.setProperty("bc.gui.service", InteriorServerFixture.BUS_SERVICE);
        System.setProperty("bc.gui.rvdaemon.host", "localhost");
        System.setProperty("bc.gui.rvdaemon.port", String.valueOf(InteriorServerFixture.BUS_PORT));
        System.setProperty("bc.installationName", "inst1");
        GUISendRvMsg.cancelScheduledTransaction(InteriorServerFixture.PROTOCOL, cancelled);
        assertEquals("CANCELED", query("SELECT STATUS FROM BC_SCHEDULED_TASK WHERE TASKID = ?", cancelled));

        // and marks the other queued one for sending, which the queue poller hands to the resend poller
        QueueTransactionEntry entry = DbAccessFactory.createQueueTransactionEntry();
        entry.setQueueID(queued);
        entry.setTransactionEntryField(TransactionEntry.BININDEX, Long.valueOf(query("SELECT BININDEX FROM BC_QUEUE WHERE BC_TRANS_ID = ?",
            queued)));
        Vector entries = new Vector();
        entries.add(entry);
        console(ConfigurationRepository.dft().open(null)).queueSend(entries);
        assertNotNull("queued request not sent", sDelivered.poll(20, TimeUnit.SECONDS));
        assertNull(sDelivered.poll(3, TimeUnit.SECONDS));
    }

    /**
     * A task that a protocol registers for a near time is sent by the scheduler poller to the
     * protocol's component on the misc-message subject once due, not before
     */
    @Test
    public void taskIsSentWhenDue() throws Exception {
        BlockingQueue<TibrvMsg> sent = InteriorServerFixture.listen("AX.BC.inst1.MISC");
        Scheduler.RegisterSchdTask(SchedulerPersist.getInstance(), Scheduler.TASK_HANDLER_ACK_CHECKER,
            InteriorServerFixture.PROTOCOL, 3000);
        assertNull("sent before it was due", sent.poll(1, TimeUnit.SECONDS));
        TibrvMsg msg = sent.poll(20, TimeUnit.SECONDS);
        assertNotNull("not sent when due", msg);
        assertEquals(Scheduler.TASK_HANDLER_ACK_CHECKER, ((SchdTaskContext) RuntimeUtils.sGetObjectFromBytes(
            (byte[]) msg.get("data"))).getHandler());
    }

    /**
     * A request of the private process that the console cancels while the partner has not yet
     * answered is picked up by the cancel poller: once the partner answers, the request is logged
     * as cancelled and gets no acknowledgement, and the cancel is completed
     */
    @Test
    public void cancelledRequestIsNotAcknowledged() throws Exception {
        CountDownLatch posted = new CountDownLatch(1), answer = new CountDownLatch(1);
        HttpServer partner = HttpServer.create(new InetSocketAddress("localhost", InteriorServerFixture.PARTNER_HTTP_PORT), 0);
        partner.createContext("/", ex -> {
            posted.countDown();
            try {
                answer.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        partner.start();
        BlockingQueue<TibrvMsg> acks = InteriorServerFixture.listen("AX.BC.inst1." + InteriorServerFixture.PROTOCOL
            + ".INITIATOR.RESPONSE");
        try {
            InteriorServerFixture.send(InteriorServerFixture.PARTNER, "BC/1.0/Notify", "plainRequest",
                new String(InteriorServerFixture.PAYLOAD, "UTF-8"));
            assertTrue("not posted to the partner", posted.await(20, TimeUnit.SECONDS));
            String id = query("SELECT BC_TRANS_ID FROM BC_TRANSACTIONS WHERE HOST_INITIATES = 'true'");
            LogViewImpl view = console(ConfigurationRepository.dft().open(null));
            Vector cancelled = new Vector();
            cancelled.add(listed(view, id));
            view.cancel(InteriorServerFixture.PROTOCOL, cancelled);
            Thread.sleep(3000);
            answer.countDown();
            assertNull("a cancelled request was acknowledged", acks.poll(5, TimeUnit.SECONDS));
            assertEquals("CANCELED", query("SELECT STATUS FROM BC_TRANSACTIONS WHERE BC_TRANS_ID = ?", id));
            assertNull("the cancel was not completed", query("SELECT BC_TRANS_ID FROM BC_POLLER_INFO WHERE BC_TRANS_ID = ?", id));
        } finally {
            answer.countDown();
            partner.stop(0);
        }
    }

    /**
     * The asynchronous audit message store, its type set as a user property in other letter case,
     * is the memory store, the only one there is
     */
    @Test
    public void asyncMessageStoreOfTypeInOtherCaseIsMade() throws Exception {
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        ((IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo())).getBcProperties().addProperty(
            "bc.auditlog.messageInAsync.type", BCPropertyDataType.STRING, "memory", null);
        r.apply();
        r.close();
        assertNotNull(AuditMessageStoreManager.createStore(ConfigurationRepository.dft().open(null)));
    }
}
