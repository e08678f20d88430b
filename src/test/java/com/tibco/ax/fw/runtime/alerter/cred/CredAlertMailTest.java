/*
 * Starts a local SMTP server and the runtime log database, switches the fixture's credential
 * alerter on with an alert address, and launches the interior server. Before launch, a callback
 * edits the repository: it gives the fixture's partner a self-signed certificate that expires in
 * one day and points the DMZ SMTP proxy at the local server. The test then waits for the advisory
 * mail and checks its subject and body.
 */
package com.tibco.ax.fw.runtime.alerter.cred;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The interior server started through its launcher, its runtime logs on MariaDB, with the
 * credential alert poller switched on. A partner's certificate that expires tomorrow is mailed to
 * the alert address through the DMZ's SMTP proxy (a local SMTP server). (Overdue MDNs:
 * AS2ExchangeTest.)
 */
public class CredAlertMailTest {
    /**
     * Holds the log database directory for the class.
     */
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    /**
     * Started inside the test and stopped once after the class.
     */
    private static GreenMail sSmtp;

    @AfterClass
    public static void stopSmtp() {
        sSmtp.stop();
    }

    @Test
    public void expiringCertificateIsMailed() throws Exception {
        sSmtp = new GreenMail(new ServerSetup(InteriorServerFixture.SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        sSmtp.start();
        // The returned log database URL is handed to the server launch.
        String logs = BmhRuntime.sStartLogDb(sTmp.getRoot());
        // These go into the fixture's shared static properties, so they also apply to later server
        // starts in the same JVM.
        InteriorServerFixture.sProperties.put("bc.alerter.enabled", Boolean.TRUE);
        InteriorServerFixture.sProperties.put("bc.alerter.email", "ops@example.com");
        // The lambda cannot throw checked exceptions, so any failure in certificate building or
        // repository edits is rethrown wrapped in IllegalStateException.
        InteriorServerFixture.server(sTmp.getRoot(), null, new Properties(), r -> {
            try {
                KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
                X500Name name = new X500Name("CN=PARTNER");
                Date now = new Date();
                // A self-signed certificate with subject CN=PARTNER, valid from now for 86400000
                // ms (24 hours), so it expires tomorrow.
                byte[] cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.ONE, now, new Date(now.getTime() + 86400000L), name, keys.getPublic()).build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()))).getEncoded();
                IPProfileStore ps = r.getPProfileStore();
                ((IParticipant) ps.lockForEdit(ps.getProfileByName(InteriorServerFixture.PARTNER))).attachCredential(
                    r.getKeyStore().addCertificateCredential("partnerCert", new ByteArrayInputStream(cert)));
                // The server info is locked for edit and its DMZ SMTP proxy is set to the local
                // mail server.
                IProxyInfo smtp = ((IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo()))
                    .getDmzInfo().getSmtpProxy();
                smtp.setHost("127.0.0.1");
                smtp.setPort(String.valueOf(InteriorServerFixture.SMTP_PORT));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, logs, null);

        // Waits up to 20000 ms for one message; false means the poller sent nothing in time.
        assertTrue("no alert mail", sSmtp.waitForIncomingEmail(20000, 1));
        MimeMessage mail = sSmtp.getReceivedMessages()[0];
        assertTrue(mail.getSubject(), mail.getSubject().startsWith("AUTOMATED EMAIL NOTIFICATION: CREDENTIAL ADVISORY"));
        String body = GreenMailUtil.getBody(mail);
        // The body must name the certificate's alias, showing the advisory is about the expiring
        // credential.
        assertTrue(body, body.contains("partnerCert"));
    }
}
