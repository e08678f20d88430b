package com.tibco.ax.fw.runtime.outbound.transport.smtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.tibco.ax.fw.ediint.outbound.AS1ConfigInfo;
import com.tibco.ax.fw.ediint.outbound.AS1OBMimeMessage;
import com.tibco.ax.fw.impl.om.OmProxyInfo;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.impl.TransportFactory;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.outbound.transport.http.HTTPTransportTest;
import com.tibco.plugin.share.mail.MailDataConstants;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

/**
 * J13: an AS1 message sent through a local SMTP server to the host's mailbox, then read from the
 * mailbox and received as an inbound e-mail from the partner its sender address names.
 */
public class EmailExchangeTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        InteriorServerFixture.server(sTmp.getRoot());
    }

    private static final byte[] PAYLOAD = "ISA*00*AS1~\r\nIEA*1*000000001~\r\n".getBytes();

    private GreenMail mMail;

    @Before
    public void start() throws Exception {
        mMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
        mMail.setUser(InteriorServerFixture.HOST_EMAIL, "host", "pw");
        mMail.start();
    }

    @After
    public void stop() {
        mMail.stop();
    }

    @Test
    public void as1MailSentAndReceived() throws Exception {
        AS1ConfigInfo config = new AS1ConfigInfo();
        config.setFromAddress(InteriorServerFixture.PARTNER_EMAIL);
        config.setToAddress(InteriorServerFixture.HOST_EMAIL);
        config.setContentType("application/EDI-X12");
        config.setMessageDigestAlgorithm("sha1");
        AS1OBMimeMessage ob = new AS1OBMimeMessage(config, PAYLOAD, null);
        ob.initMessage(null, null, null, "AS1");
        ob.packageMessage(null, null, "HOST");

        OmProxyInfo smtp = new OmProxyInfo();
        smtp.setHost("localhost:" + mMail.getSmtp().getPort());
        HTTPTransportTest.Service svc = new HTTPTransportTest.Service();
        com.tibco.ax.fw.runtime.outbound.transport.TransportFactory.prepareToSend(new SmtpConfigWrapper("mailto:" + InteriorServerFixture.HOST_EMAIL, smtp),
            new MessageData(ob.getPackagedMessage()), svc, "s1", HTTPTransportTest.trace()).send(HTTPTransportTest.trace());
        SyncReply sent = svc.reply();
        assertEquals(sent.getStatusMsg(), "200", sent.getStatusCode());

        Store pop = Session.getInstance(new Properties()).getStore("pop3");
        pop.connect("localhost", mMail.getPop3().getPort(), "host", "pw");
        Folder inbox = pop.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        Message mail = inbox.getMessage(1);
        GatewayTransport in = TransportFactory.sCreateInboundTransport("EMAIL", receiveMail(mail), null, HTTPTransportTest.trace());
        pop.close();
        assertEquals(InteriorServerFixture.PROTOCOL, in.getBusinessProtocol());
        assertEquals(InteriorServerFixture.PARTNER, in.inferFromPartner());

        IBMSHService ib = InteriorServerFixture.receive(in);
        IBMessageContext ctx = (IBMessageContext) ib.getMessageContext();
        assertEquals(RuntimeConstants.HINT_CONTINUE, ib.getHintsForOp("preProcessor"));
        assertEquals(RuntimeConstants.HINT_CONTINUE, ib.getHintsForOp("processor"));
        assertEquals(RuntimeConstants.HINT_CONTINUE, ib.getHintsForOp("postProcessor"));
        assertEquals(InteriorServerFixture.PARTNER, ctx.getFromParticipant().getName());
        assertEquals("application/EDI-X12", ctx.getBusinessMsg().getIBContentType());
        assertArrayEquals(PAYLOAD, ctx.getBusinessMsg().getMessage().getMsgAsBytes(null));
    }

    /** The mail receiver's output for one mail, as the host's mail starter hands it on. */
    private static XiNode receiveMail(Message mail) throws Exception {
        XiNode doc = XiFactoryFactory.newInstance().createDocument();
        XiNode out = doc.appendElement(ExpandedName.makeName("http://www.tibco.com/namespaces/tnt/plugins/mail", "outputClass"));
        XiChild.appendString(out, MailDataConstants.MAIL_FROM_EN, mail.getFrom()[0].toString());
        XiChild.appendString(out, MailDataConstants.MAIL_TO_EN, mail.getAllRecipients()[0].toString());
        XiChild.appendString(out, MailDataConstants.MAIL_SUBJECT_EN, String.valueOf(mail.getSubject()));
        XiNode headers = out.appendElement(MailDataConstants.XHEADERS);
        for (Enumeration e = mail.getAllHeaders(); e.hasMoreElements();) {
            Header h = (Header) e.nextElement();
            XiChild.appendString(headers, ExpandedName.makeName(h.getName()), h.getValue());
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        mail.writeTo(raw);
        XiChild.appendString(out, MailDataConstants.MAIL_RAW_MESSAGE_EN, java.util.Base64.getEncoder().encodeToString(raw.toByteArray()));
        return doc;
    }
}
