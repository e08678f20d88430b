package com.tibco.ax.fw.runtime.alerter.cred;

import static org.junit.Assert.assertEquals;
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
import com.tibco.ax.fw.runtime.util.bcediint.BCMdn;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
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
 * J26: the interior server started through its launcher, its runtime logs on MariaDB, with the
 * credential and MDN alert pollers switched on. A partner's certificate that expires tomorrow is
 * mailed to the alert address through the DMZ's SMTP proxy (a local SMTP server); an MDN that the
 * partner owes past its time is alerted and leaves the runtime log, one not yet due stays.
 */
public class CredAlertMailTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    private static GreenMail sSmtp;

    @AfterClass
    public static void stopSmtp() {
        sSmtp.stop();
    }

    @Test
    public void expiringCertificateIsMailedAndOverdueMDNAlerted() throws Exception {
        sSmtp = new GreenMail(new ServerSetup(InteriorServerFixture.SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        sSmtp.start();
        String logs = BmhRuntime.sStartLogDb(sTmp.getRoot());
        InteriorServerFixture.sProperties.put("bc.alerter.enabled", Boolean.TRUE);
        InteriorServerFixture.sProperties.put("bc.alerter.email", "ops@example.com");
        InteriorServerFixture.sProperties.put("bc.mdn.poller.enabled", Boolean.TRUE);
        InteriorServerFixture.sProperties.put("bc.mdn.poller.pollingInterval", Integer.valueOf(1));
        InteriorServerFixture.server(sTmp.getRoot(), null, new Properties(), r -> {
            try {
                KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
                X500Name name = new X500Name("CN=PARTNER");
                Date now = new Date();
                byte[] cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.ONE, now, new Date(now.getTime() + 86400000L), name, keys.getPublic()).build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()))).getEncoded();
                IPProfileStore ps = r.getPProfileStore();
                ((IParticipant) ps.lockForEdit(ps.getProfileByName(InteriorServerFixture.PARTNER))).attachCredential(
                    r.getKeyStore().addCertificateCredential("partnerCert", new ByteArrayInputStream(cert)));
                IProxyInfo smtp = ((IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo()))
                    .getDmzInfo().getSmtpProxy();
                smtp.setHost("127.0.0.1");
                smtp.setPort(String.valueOf(InteriorServerFixture.SMTP_PORT));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, logs, null);

        assertTrue("no alert mail", sSmtp.waitForIncomingEmail(20000, 1));
        MimeMessage mail = sSmtp.getReceivedMessages()[0];
        assertTrue(mail.getSubject(), mail.getSubject().startsWith("AUTOMATED EMAIL NOTIFICATION: CREDENTIAL ADVISORY"));
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body, body.contains("partnerCert"));

        // MDNs of AS2 messages that asked for one: one overdue, one due in an hour; the overdue one is alerted and dropped
        BCMdn mdns = new BCMdn(TracerFactory.dft());
        mdns.storeMDN("<mdn-1@partner>", InteriorServerFixture.PROTOCOL, "BC/1.0/Notify", "txn-1", InteriorServerFixture.HOST,
            InteriorServerFixture.PARTNER, "mic", "0");
        mdns.storeMDN("<mdn-2@partner>", InteriorServerFixture.PROTOCOL, "BC/1.0/Notify", "txn-2", InteriorServerFixture.HOST,
            InteriorServerFixture.PARTNER, "mic", "60");
        String left = null;
        for (int i = 0; i < 40 && !"txn-2".equals(left); i++) {
            Thread.sleep(250);
            try (Connection c = DriverManager.getConnection(logs, "root", "");
                ResultSet rs = c.createStatement().executeQuery("SELECT GROUP_CONCAT(TRANSACTION_ID) FROM BC_MDN")) {
                rs.next();
                left = rs.getString(1);
            }
        }
        assertEquals("txn-2", left);
    }
}
