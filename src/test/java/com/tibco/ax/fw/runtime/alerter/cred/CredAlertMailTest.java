package com.tibco.ax.fw.runtime.alerter.cred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.tibco.ax.fw.runtime.alerter.transport.BCSmtpAlert;

import java.util.Date;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J26: a credential that expires soon gives an alert that BCSmtpAlert mails, as BCCredAlerter
 * does, to a local SMTP server.
 */
public class CredAlertMailTest {
    private GreenMail mServer;

    @Before
    public void startServer() {
        mServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void expiringKeyAlertIsMailedToEveryRecipient() throws Exception {
        AlertMsg alert = new AlertMsg(IBCCredAlerter.POLLLEAF, "partnerKey",
                new Date(System.currentTimeMillis() + 86400000L), null);
        BCSmtpAlert mail = new BCSmtpAlert("ops@example.com, admin@example.com",
                new Object[] {alert}, "bc1", true);
        mail.setupServer("127.0.0.1", String.valueOf(mServer.getSmtp().getPort()));
        mail.sendEmails();

        assertTrue(mServer.waitForIncomingEmail(5000, 2));
        MimeMessage[] got = mServer.getReceivedMessages();
        assertEquals(2, got.length);
        assertEquals("AUTOMATED EMAIL NOTIFICATION: CREDENTIAL ADVISORY from BC Server 'bc1'", got[0].getSubject());
        assertEquals("bc1@localhost", got[0].getFrom()[0].toString());
        String body = GreenMailUtil.getBody(got[0]);
        assertTrue(body, body.contains("Expiring PGP Public Key with alias 'partnerKey'"));
    }
}
