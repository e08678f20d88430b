package com.tibco.ax.fw.runtime.poller.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.IPgpPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.IPgpPublicKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.pgp.runtime.PGPMessageTest;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.transport.ftp.TestRuntime;
import com.tibco.tibrv.TibrvMsg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With FTP get polling switched on, the interior server started by its
 * launcher runs the FTP poller, which gets the files of the partners whose bindings take inbound
 * FTP or SFTP from their servers, and the private process gets each file from its partner. A
 * plain FTP get takes the files of the transport's mask and removes them from the server; a
 * transport's custom script drives the FTP client (here getting the matching files and renaming
 * them on the server) or the SFTP client (getting them and removing them). A login that the
 * partner's server refuses is reported to the private process with the server's answer.
 * A partner whose FTP get takes PGP files signed and encrypted ("Must Sign and Encrypt"):
 * a file signed by the partner and encrypted to the host reaches the private process decrypted; one
 * encrypted to a key that the host does not hold is not handed on.
 */
public class FTPPollerTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    static File sFtpDir, sScriptDir, sSftpDir, sPgpDir;
    static FtpServer sFtp, sScriptFtp, sPgpFtp;
    static BlockingQueue<TibrvMsg> sDelivered;
    static SshServer sSftp;
    /** What the private process gets from each partner, by partner */
    static final Map<String, Map<String, String>> sGot = new HashMap<String, Map<String, String>>();
    static BlockingQueue<TibrvMsg> sErrors;

    @BeforeClass
    public static void startServer() throws Exception {
        sFtpDir = sTmp.newFolder("ftp");
        sScriptDir = sTmp.newFolder("script");
        sSftpDir = sTmp.newFolder("sftp");
        for (File dir : new File[] { sFtpDir, sScriptDir, sSftpDir }) {
            Files.write(new File(dir, "a.edi").toPath(), "A".getBytes());
            Files.write(new File(dir, "b.edi").toPath(), "BB".getBytes());
            Files.write(new File(dir, "c.txt").toPath(), "C".getBytes());
        }
        sFtp = TestRuntime.sFtpServer(sFtpDir);
        sScriptFtp = TestRuntime.sFtpServer(sScriptDir);
        sSftp = TestRuntime.sSftpServer(sSftpDir);
        // the partner's files signed with its key: one encrypted to the host's key, one to a stranger's
        PGPMessageTest.makeKeys();
        sPgpDir = sTmp.newFolder("pgp");
        Files.write(new File(sPgpDir, "good.pgp").toPath(), PGPMessageTest.protect(PGPMessageTest.sPartner, "partner-pw",
            PGPMessageTest.sHost));
        Files.write(new File(sPgpDir, "bad.pgp").toPath(), PGPMessageTest.protect(PGPMessageTest.sPartner, "partner-pw",
            PGPMessageTest.sStranger));
        sPgpFtp = TestRuntime.sFtpServer(sPgpDir);
        InteriorServerFixture.sProperties.put("bc.ftpget.poller.enabled", Boolean.TRUE);
        InteriorServerFixture.sProperties.put("bc.ftpget.pollingInterval", Integer.valueOf(1));
        Properties launcher = new Properties();
        launcher.setProperty(RuntimeConstants.PROP_SERVER_LOCAL_TMP, sTmp.newFolder("tmp").getPath());
        InteriorServerFixture.server(sTmp.newFolder("server"), null, launcher, FTPPollerTest::configure);
        sErrors = InteriorServerFixture.listen("AX.BC.inst1." + InteriorServerFixture.PROTOCOL + ".ERROR");
        sDelivered = InteriorServerFixture.listen("AX.BC.inst1." + InteriorServerFixture.PROTOCOL + ".RESPONDER.REQUEST");
        // the files of the three partners whose logins the servers take, and the PGP file that decrypts
        for (int i = 0; i < 7; i++) {
            TibrvMsg msg = sDelivered.poll(30, TimeUnit.SECONDS);
            assertNotNull("only " + i + " files delivered: " + sGot, msg);
            TibrvMsg data = (TibrvMsg) msg.get("^data^");
            String payload = (String) data.get("plainRequest");
            if (payload == null) {
                // a file taken in is handed on as the file of its payload
                payload = new String(Files.readAllBytes(Paths.get((String) data.get("inputFile"))));
            }
            sGot.computeIfAbsent((String) data.get("fromTp"), k -> new TreeMap<String, String>()).put(payload,
                String.valueOf(data.get("operationID")));
        }
    }

    @AfterClass
    public static void stopServers() throws Exception {
        sFtp.stop();
        sScriptFtp.stop();
        sSftp.stop(true);
        sPgpFtp.stop();
    }

    /** The partners, the host taking their files from their servers, and the server's FTP and SFTP get switched on */
    static void configure(IRepository r) {
        int ftpPort = ((DefaultFtpServer) sFtp).getListener("default").getPort();
        IFtpTransport ftp = ftp(r, "FtpPartner", ftpPort, "secret");
        ftp.setMaskProperties("*.edi");
        ftp.setDeleteRemoteFile(true);

        int scriptPort = ((DefaultFtpServer) sScriptFtp).getListener("default").getPort();
        String getAndRename = "var r = job.connect();\n"
            + "if (r.getReturnCode() != 230) { job.put('userStatusCode', '' + r.getReturnCode()); job.put('userStatusMsg', '' + r.getReturnMsg()); }\n"
            + "else {\n"
            + "  var got = job.executeMgetCmd('*.edi');\n"
            + "  for (var i = 0; i < got.length; i++) job.executeRenameCmd(got[i].getFileName(), got[i].getFileName() + '.done');\n"
            + "  job.disconnect();\n"
            + "}\n";
        script(r, ftp(r, "ScriptPartner", scriptPort, "secret"), getAndRename);
        script(r, ftp(r, "RefusedPartner", scriptPort, "wrong"), getAndRename);

        String getAndRemove = "var got = job.executeMgetCmd('*.edi');\n"
            + "for (var i = 0; i < got.length; i++) {\n"
            + "  if (got[i].getReturnCode() != 200) {\n"
            + "    job.put('userStatusCode', '' + got[i].getReturnCode()); job.put('userStatusMsg', '' + got[i].getReturnMsg()); break;\n"
            + "  }\n"
            + "  job.executeDelCmd(got[i].getFileName());\n"
            + "}\n";
        for (String[] login : new String[][] { { "SftpPartner", "secret" }, { "SftpRefused", "wrong" } }) {
            ISshFtpTransport t = sftp(r, login[0], login[1]);
            t.setScriptsFile(TestRuntime.sScript(r, getAndRemove));
            t.setMaskOption(BCIOMaskOption.SCRIPTS);
        }

        IFtpTransport pgp = ftp(r, "PgpPartner", ((DefaultFtpServer) sPgpFtp).getListener("default").getPort(), "secret");
        pgp.setMaskProperties("*.pgp");
        pgp.setDeleteRemoteFile(true);
        pgp.setRequirePgpProcessing(true);
        pgp.setPgpInboundPolicy("Must Sign and Encrypt");
        IParticipant host = (IParticipant) r.getPProfileStore().lockForEdit(InteriorServerFixture.host(r));
        IParticipant partner = r.getPProfileStore().getProfileByName("PgpPartner");
        IPgpPrivateKeyCredential hostKey = r.getKeyStore().addPgpPrivateKeyCredential("hostPgp",
            new ByteArrayInputStream(PGPMessageTest.sHost.getSecretKey()),
            new ByteArrayInputStream(PGPMessageTest.sHost.getPublicKey()), "host-pw");
        host.attachCredential(hostKey);
        IPgpPublicKeyCredential partnerKey = r.getKeyStore().addPgpPublicKeyCredential("partnerPgp",
            new ByteArrayInputStream(PGPMessageTest.sPartner.getPublicKey()));
        partner.attachCredential(partnerKey);
        IProtocolBindingView hv = r.getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(host, partner)
            .getBindingByName(InteriorServerFixture.PROTOCOL).getView(host);
        hv.getInboundDocExchange().getPGPEncrypter().setCredential(hostKey);
        hv.getInboundDocExchange().getPGPSigner().setCredential(partnerKey);

        IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
        si.getDmzInfo().getTransportByName(BCTransportType.FTP.toString()).setEnabled(true);
        si.getDmzInfo().getTransportByName(BCTransportType.SSHFTP.toString()).setEnabled(true);
    }

    static IFtpTransport ftp(IRepository r, String partner, int port, String password) {
        IFtpTransport t = (IFtpTransport) InteriorServerFixture.bind(r, partner).getView(InteriorServerFixture.host(r))
            .getInboundTransportByType(BCTransportType.FTP);
        t.setEnabled(true);
        t.setUrl("ftp://localhost:" + port);
        t.setUsername("partner");
        t.setPassword(password);
        return t;
    }

    static ISshFtpTransport sftp(IRepository r, String partner, String password) {
        ISshFtpTransport t = (ISshFtpTransport) InteriorServerFixture.bind(r, partner).getView(InteriorServerFixture.host(r))
            .getInboundTransportByType(BCTransportType.SSHFTP);
        t.setEnabled(true);
        t.setUrl("sshftp://localhost:" + sSftp.getPort() + "/");
        TestRuntime.sSshFtpLogin(r, r.getPProfileStore().getProfileByName(partner), t, sSftp, password);
        return t;
    }

    static void script(IRepository r, IFtpTransport t, String script) {
        t.setScriptsFile(TestRuntime.sScript(r, script));
        t.setMaskOption(BCIOMaskOption.SCRIPTS);
    }

    @Test
    public void ftpGetTakesTheMaskedFilesAndRemovesThem() throws Exception {
        assertEquals("[A, BB]", String.valueOf(sGot.get("FtpPartner").keySet()));
        assertArrayEquals(new String[] { "c.txt" }, sFtpDir.list());
    }

    @Test
    public void ftpScriptGetsMatchingFilesAndRenamesThem() throws Exception {
        assertEquals("[A, BB]", String.valueOf(sGot.get("ScriptPartner").keySet()));
        String[] remote = sScriptDir.list();
        Arrays.sort(remote);
        assertArrayEquals(new String[] { "a.edi.done", "b.edi.done", "c.txt" }, remote);
    }

    @Test
    public void sftpScriptGetsMatchingFilesAndRemovesThem() throws Exception {
        assertEquals("[A, BB]", String.valueOf(sGot.get("SftpPartner").keySet()));
        assertArrayEquals(new String[] { "c.txt" }, sSftpDir.list());
    }

    @Test
    public void pgpFileThatDoesNotDecryptIsNotDelivered() throws Exception {
        assertEquals("[" + new String(PGPMessageTest.PAYLOAD) + "]", String.valueOf(sGot.get("PgpPartner").keySet()));
        assertNull(sDelivered.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(new String[0], sPgpDir.list());
    }

    @Test
    public void refusedLoginsAreReported() throws Exception {
        Map<String, String> errors = new HashMap<String, String>();
        for (int i = 0; i < 20 && !(errors.containsKey("RefusedPartner") && errors.containsKey("SftpRefused")); i++) {
            TibrvMsg msg = sErrors.poll(30, TimeUnit.SECONDS);
            assertNotNull("errors reported: " + errors, msg);
            TibrvMsg data = (TibrvMsg) msg.get("^data^");
            errors.put(String.valueOf(data.get("tpName")), data.get("statusCode") + " " + data.get("statusMsg"));
        }
        assertTrue(errors.toString(), errors.get("RefusedPartner").startsWith("530 "));
        assertTrue(errors.toString(), errors.get("SftpRefused").startsWith("500 ")
            && errors.get("SftpRefused").contains("Authentication methods have been exhausted"));
    }
}
