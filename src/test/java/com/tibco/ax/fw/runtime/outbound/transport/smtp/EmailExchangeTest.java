package com.tibco.ax.fw.runtime.outbound.transport.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.tibco.ax.fw.ediint.outbound.AS1ConfigInfo;
import com.tibco.ax.fw.ediint.outbound.AS1OBMimeMessage;
import com.tibco.ax.fw.impl.om.OmProxyInfo;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;
import com.tibco.ax.fw.runtime.outbound.transport.http.HTTPTransportTest;
import com.tibco.tibrv.TibrvMsg;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * J13: an AS1 message that the program's SMTP transport sends to the host's mailbox on a local
 * mail server, and a plain mail, are taken in by the running server's mail intake from the
 * partner their sender address names, and handed to the private process.
 */
public class EmailExchangeTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    private static final byte[] PAYLOAD = "ISA*00*AS1~\r\nIEA*1*000000001~\r\n".getBytes();

    private static GreenMail sMail;

    @BeforeClass
    public static void startServer() throws Exception {
        sMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
        sMail.setUser(InteriorServerFixture.HOST_EMAIL, "host", "pw");
        sMail.start();
        Properties mail = new Properties();
        mail.setProperty(InteriorServerMain.PROP_MAIL_PROTOCOL, "pop3");
        mail.setProperty(InteriorServerMain.PROP_MAIL_HOST, "localhost");
        mail.setProperty(InteriorServerMain.PROP_MAIL_PORT, String.valueOf(sMail.getPop3().getPort()));
        mail.setProperty(InteriorServerMain.PROP_MAIL_USER, "host");
        mail.setProperty(InteriorServerMain.PROP_MAIL_PASSWORD, "pw");
        mail.setProperty(InteriorServerMain.PROP_MAIL_POLL, "1");
        InteriorServerFixture.server(sTmp.getRoot(), null, mail);
    }

    @AfterClass
    public static void stop() {
        sMail.stop();
    }

    @Test
    public void as1AndPlainMailsReachThePrivateProcess() throws Exception {
        BlockingQueue<TibrvMsg> got = InteriorServerFixture.listen("AX.BC.inst1." + InteriorServerFixture.PROTOCOL
            + ".RESPONDER.REQUEST");
        AS1ConfigInfo config = new AS1ConfigInfo();
        config.setFromAddress(InteriorServerFixture.PARTNER_EMAIL);
        config.setToAddress(InteriorServerFixture.HOST_EMAIL);
        config.setContentType("application/edi-x12");
        config.setMessageDigestAlgorithm("sha1");
        AS1OBMimeMessage ob = new AS1OBMimeMessage(config, PAYLOAD, null);
        ob.initMessage(null, null, null, "AS1");
        ob.packageMessage(null, null, "HOST");
        OmProxyInfo smtp = new OmProxyInfo();
        smtp.setHost("localhost:" + sMail.getSmtp().getPort());
        HTTPTransportTest.Service svc = new HTTPTransportTest.Service();
        com.tibco.ax.fw.runtime.outbound.transport.TransportFactory.prepareToSend(new SmtpConfigWrapper("mailto:" + InteriorServerFixture.HOST_EMAIL, smtp),
            new MessageData(ob.getPackagedMessage()), svc, "s1", HTTPTransportTest.trace()).send(HTTPTransportTest.trace());
        SyncReply sent = svc.reply();
        assertEquals(sent.getStatusMsg(), "200", sent.getStatusCode());
        assertDelivered(got, new String(PAYLOAD).trim());

        Properties smtpProps = new Properties();
        smtpProps.setProperty("mail.smtp.host", "localhost");
        smtpProps.setProperty("mail.smtp.port", String.valueOf(sMail.getSmtp().getPort()));
        MimeMessage plain = new MimeMessage(Session.getInstance(smtpProps));
        plain.setFrom(new InternetAddress(InteriorServerFixture.PARTNER_EMAIL));
        plain.setRecipient(Message.RecipientType.TO, new InternetAddress(InteriorServerFixture.HOST_EMAIL));
        plain.setSubject("order");
        plain.setText("plain order");
        Transport.send(plain);
        assertDelivered(got, "plain order");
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
