package com.tibco.ax.fw.runtime.outbound.transport.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.tibco.ax.fw.cfg.common.BCAS1Constant;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCSmtpConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IAS1Transport;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;
import com.tibco.tibrv.TibrvMsg;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Through the interior server's launcher, its runtime database on MariaDB, with a local mail
 * server (the DMZ's SMTP proxy and the host's mailbox): the private process's request to a partner whose transport is AS1 is
 * mailed to the partner's address by the program's SMTP transport; an AS1 mail of that make sent
 * by the partner to the host's mailbox (here the server's own, re-addressed), and a plain mail,
 * are taken in by the server's mail intake from the partner their sender address names, and
 * handed to the private process. A message the host keeps for a partner is noticed by a mail
 * under the subject that the server's inbox subject mask gives.
 */
public class EmailExchangeTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    private static final String PAYLOAD = "ISA*00*AS1~\r\nIEA*1*000000001~\r\n";
    private static final String AS1_PARTNER_EMAIL = "as1partner@example.com";

    private static GreenMail sMail;
    private static String sLogs;

    @BeforeClass
    public static void startServer() throws Exception {
        int pop3 = InteriorServerFixture.freePort();
        sMail = new GreenMail(new ServerSetup[] { new ServerSetup(InteriorServerFixture.SMTP_PORT, "localhost", "smtp"),
                                                  new ServerSetup(pop3, "localhost", "pop3") });
        sMail.setUser(InteriorServerFixture.HOST_EMAIL, "host", "pw");
        sMail.start();
        Properties mail = new Properties();
        mail.setProperty(InteriorServerMain.PROP_MAIL_PROTOCOL, "pop3");
        mail.setProperty(InteriorServerMain.PROP_MAIL_HOST, "localhost");
        mail.setProperty(InteriorServerMain.PROP_MAIL_PORT, String.valueOf(pop3));
        mail.setProperty(InteriorServerMain.PROP_MAIL_USER, "host");
        mail.setProperty(InteriorServerMain.PROP_MAIL_PASSWORD, "pw");
        mail.setProperty(InteriorServerMain.PROP_MAIL_POLL, "1");
        // the runtime database, on MariaDB, where a send asking a receipt would keep it (BC_MDN)
        sLogs = BmhRuntime.sStartLogDb(sTmp.newFolder());
        InteriorServerFixture.server(sTmp.getRoot(), null, mail, r -> {
            // the partner's AS1 settings as a user chooses them: no receipt, compression (if any) before signing
            IAS1Transport t = (IAS1Transport) InteriorServerFixture.sendTo(r, "As1Partner", BCTransportType.AS1_EMAIL,
                "mailto:" + AS1_PARTNER_EMAIL);
            t.setRequestReceipt(BCSmtpConstant.NONE);
            t.setCompressionChoice(BCAS1Constant.BEFORE_SIGNING);
            // the notice mail of a message kept for the partner, its subject a mask
            ((IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo())).getBcProperties().addProperty(
                "bc.inbox.subject", BCPropertyDataType.STRING, "#(Inbox) of #(TpName)#(ReceiverID)", null);
        }, sLogs, null);
    }

    @AfterClass
    public static void stop() {
        sMail.stop();
        BmhRuntime.sStopLogDb();
    }

    @Test
    public void as1AndPlainMailsAreExchanged() throws Exception {
        BlockingQueue<TibrvMsg> got = InteriorServerFixture.listen("AX.BC.inst1." + InteriorServerFixture.PROTOCOL
            + ".RESPONDER.REQUEST");
        TibrvMsg reply = InteriorServerFixture.request("As1Partner", "plainRequest", PAYLOAD);
        assertEquals(String.valueOf(reply.get("statusMsg")), "200", String.valueOf(reply.get("statusCode")));
        // no receipt asked, so none is stored or waited for
        try (Connection c = DriverManager.getConnection(sLogs, "root", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT (SELECT COUNT(*) FROM BC_MDN) + (SELECT COUNT(*) FROM BC_HIBERNATION)")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
        MimeMessage sent = null;
        for (MimeMessage m : sMail.getReceivedMessages()) {
            if (AS1_PARTNER_EMAIL.equals(m.getRecipients(Message.RecipientType.TO)[0].toString())) {
                sent = m;
            }
        }
        assertNotNull("no AS1 mail to the partner", sent);
        assertEquals(InteriorServerFixture.HOST_EMAIL, sent.getFrom()[0].toString());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        sent.writeTo(raw);
        assertTrue(raw.toString(), raw.toString().contains(PAYLOAD.trim()));

        Properties smtpProps = new Properties();
        smtpProps.setProperty("mail.smtp.host", "localhost");
        smtpProps.setProperty("mail.smtp.port", String.valueOf(InteriorServerFixture.SMTP_PORT));
        Session session = Session.getInstance(smtpProps);
        MimeMessage as1 = new MimeMessage(session, new java.io.ByteArrayInputStream(raw.toByteArray()));
        as1.setFrom(new InternetAddress(InteriorServerFixture.PARTNER_EMAIL));
        as1.setRecipient(Message.RecipientType.TO, new InternetAddress(InteriorServerFixture.HOST_EMAIL));
        Transport.send(as1);
        assertDelivered(got, PAYLOAD.trim());

        MimeMessage plain = new MimeMessage(session);
        plain.setFrom(new InternetAddress(InteriorServerFixture.PARTNER_EMAIL));
        plain.setRecipient(Message.RecipientType.TO, new InternetAddress(InteriorServerFixture.HOST_EMAIL));
        plain.setSubject("order");
        plain.setText("plain order");
        Transport.send(plain);
        assertDelivered(got, "plain order");
    }

    /**
     * A message the host keeps for the partner is noticed by a mail whose subject is the mask
     * expanded, a field naming the receiver ID and one naming no keyword included
     */
    @Test
    public void keptMessageIsNoticedUnderItsSubjectMask() throws Exception {
        InteriorServerFixture.send(InteriorServerFixture.PARTNER, "BC/1.0/Store", "plainRequest", PAYLOAD);
        for (int i = 0; i < 80; i++) {
            for (MimeMessage m : sMail.getReceivedMessages()) {
                if (InteriorServerFixture.PARTNER_EMAIL.equals(m.getRecipients(Message.RecipientType.TO)[0].toString())) {
                    // the receiver ID field expanded, not kept as text
                    assertTrue(m.getSubject(), m.getSubject().startsWith("Inbox of " + InteriorServerFixture.PARTNER)
                        && !m.getSubject().contains("ReceiverID"));
                    return;
                }
            }
            Thread.sleep(250);
        }
        throw new AssertionError("no notice mail");
    }

    private static void assertDelivered(BlockingQueue<TibrvMsg> got, String payload) throws Exception {
        TibrvMsg msg = got.poll(30, TimeUnit.SECONDS);
        assertNotNull("nothing delivered", msg);
        TibrvMsg data = (TibrvMsg) msg.get("^data^");
        assertEquals(InteriorServerFixture.PARTNER, data.get("fromTp"));
        // a mail taken in as a file is handed on as the file of its payload
        assertEquals(payload, new String(Files.readAllBytes(Paths.get((String) data.get("inputFile")))).trim());
    }
}
