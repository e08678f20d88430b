package com.tibco.ax.fw.runtime.sfdb.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.db.ISFMsgStatusConstants;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.db.ddl.InstallRuntimeDDL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J17: the store-and-forward store on a MariaDB runtime database with the tables of the runtime
 * DDL. A message uploaded for a partner, as IBSFWSHandler's upload stores it, is listed for that
 * partner, its attachment reads back, and after the partner's acknowledge it is gone; a message past
 * its expiration is found by the expiry poller's query.
 */
public class SFMessageAccessTest {
    static final String DRIVER = "com.mysql.cj.jdbc.Driver";

    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    static Process sServer;
    static ISFMessageAccess sAccess;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = sTmp.getRoot();
        File data = new File(dir, "data");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process init = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + data,
                "--auth-root-authentication-method=normal", "--skip-test-db", "--user=root")
                .redirectErrorStream(true).redirectOutput(new File(dir, "install.log")).start();
        assertEquals(0, init.waitFor());
        sServer = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + data, "--socket="
                + new File(dir, "mysql.sock"), "--port=" + port, "--bind-address=127.0.0.1", "--user=root",
                "--pid-file=" + new File(dir, "mysql.pid"))
                .redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        String url = "jdbc:mysql://127.0.0.1:" + port + "/";
        Class.forName(DRIVER);
        for (int i = 0;; i++) {
            try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
                s.execute("CREATE DATABASE bcrt");
                break;
            } catch (SQLException notYet) {
                if (i == 120) throw notYet;
                Thread.sleep(250);
            }
        }
        InstallRuntimeDDL.initBCDDLs(true, DRIVER, url + "bcrt", "root", "", SFMessageAccessTest.class.getClassLoader());
        Map<String, Object> v = new HashMap<String, Object>();
        v.put("getName", "runtimedb");
        v.put("getJdbcDriver", DRIVER);
        v.put("getJdbcUrl", url + "bcrt");
        v.put("getUsername", "root");
        v.put("getPasswordAsString", "");
        v.put("getPrivProcType", BCTransportType.HTTP);
        DbAccessFactory.init((IRepository) settings(IRepository.class, v));
        sAccess = SFMessageAccess.newInstance();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (sServer != null) {
            sServer.destroy();
            sServer.waitFor(30, TimeUnit.SECONDS);
        }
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

    static ISFMessage upload(String id, String partner, Timestamp expiration, byte[] payload) throws Exception {
        ISFMessage msg = new SFMessage();
        msg.setDirection(false);
        msg.setProtocolName("EDI-X12");
        msg.setID(id);
        msg.setUserTransactionID("doc-" + id);
        msg.setOperationType(1);
        msg.setActionType("Request");
        msg.setCorrelationID("doc-" + id);
        ISFMsgTPInfo tp = msg.createNewTPInfo();
        tp.setPartnerName(partner);
        tp.setHostName("Host");
        tp.setExpirationTime(expiration);
        IMessageAttachment att = msg.createNewAttachment();
        att.setPayload(payload);
        sAccess.addMessage(msg);
        return msg;
    }

    @Test
    public void uploadedMessageIsListedReadAndGoneAfterAcknowledge() throws Exception {
        byte[] payload = "ISA*00*payload".getBytes("UTF-8");
        upload("m1", "Partner1", null, payload);

        List<ISFMessage> listed = sAccess.getMessagesNoBin("Partner1", "Host", null, null, false);
        assertEquals(1, listed.size());
        ISFMessage found = listed.get(0);
        assertEquals("m1", found.getID());
        assertEquals("doc-m1", found.getUserTransactionID());

        assertArrayEquals(payload, read(sAccess.getAttachmentBin(found)));

        sAccess.removeMessage(found);
        assertTrue(sAccess.getMessagesNoBin("Partner1", "Host", null, null, false).isEmpty());
    }

    static byte[] read(IMessageAttachment att) throws Exception {
        InputStream in = att.getPayloadAsStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The streamed upload: the master record first, then the payload written into the store, encrypted. */
    @Test
    public void streamedUploadReadsBackItsPayloadAndFileName() throws Exception {
        byte[] payload = "UNB+UNOA:1+streamed".getBytes("UTF-8");
        ISFMessage msg = new SFMessage();
        msg.setDirection(false);
        msg.setProtocolName("EDI-X12");
        msg.setID("s1");
        msg.setUserTransactionID("doc-s1");
        ISFMsgTPInfo tp = msg.createNewTPInfo();
        tp.setPartnerName("Partner3");
        tp.setHostName("Host");
        IMessageAttachment att = msg.createNewAttachment();
        att.setPayloadSize(payload.length);
        att.setFileName("order.edi");
        att.setPayloadAsStream(new java.io.ByteArrayInputStream(payload));
        sAccess.addMasterRecordWithNoBin(msg);
        java.io.OutputStream os = sAccess.addMessageToStore(att);
        os.write(payload);
        os.close();
        sAccess.updateMsgStatus(msg, ISFMsgStatusConstants.ISFMsgStatus.PENDING);

        List<ISFMessage> listed = sAccess.getMessagesNoBin("Partner3", "Host", null, null, false);
        assertEquals(1, listed.size());
        IMessageAttachment back = sAccess.getAttachmentBin(listed.get(0));
        assertEquals("order.edi", back.getFileName());
        assertArrayEquals(payload, read(back));
    }

    @Test
    public void expiredMessageIsFoundForThePoller() throws Exception {
        upload("m2", "Partner2", new Timestamp(System.currentTimeMillis() - 60000L), new byte[] { 1, 2 });
        upload("m3", "Partner2", new Timestamp(System.currentTimeMillis() + 3600000L), new byte[] { 3 });
        List<ISFMessage> expired = sAccess.getExpiredMsgsForPoller();
        assertEquals(1, expired.size());
        assertEquals("m2", expired.get(0).getID());
    }
}
