package com.tibco.ax.fw.runtime.transport.sshftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.transport.ftp.TestRuntime;
import com.tibco.ax.fw.runtime.util.FesiScriptHandler;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J14 over SFTP: a partner SFTP server polled as FTPPoller does it with a custom script:
 * SSHFTPClientImpl on the partner's SSHFTP transport, its server key known to the partner,
 * driven by FesiScriptHandler, gets the matching files and removes them on the server; a wrong
 * password ends in the error reply the client gives for a tunnel it could not open.
 */
public class SFTPGetScriptTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    static SshServer sServer;
    static IRepository sRepo;
    static File sRemote;

    @BeforeClass
    public static void setUp() throws Exception {
        TestRuntime.sStart("sftpget", sTmp.newFolder("logs"));
        sRepo = ConfigurationRepository.dft().openForEdit(null);
        sRemote = sTmp.newFolder("remote");
        sServer = TestRuntime.sSftpServer(sRemote);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        sServer.stop(true);
        sRepo.close();
        RuntimeBootstrap.sShutdown(null);
    }

    static SSHFTPClientImpl run(String pwd, File tmp) throws Exception {
        ISshFtpTransport t = TestRuntime.sSshFtpTransport(sRepo, sRepo.getPProfileStore().addPartnerProfile("P" + System.nanoTime()),
            sServer, BCFlowDirection.INBOUND, pwd);
        t.setScriptsFile(TestRuntime.sScript(sRepo, "var got = job.executeMgetCmd('*.edi');\n"
            + "for (var i = 0; i < got.length; i++) {\n"
            + "  if (got[i].getReturnCode() != 200) {\n"
            + "    job.put('userStatusCode', '' + got[i].getReturnCode()); job.put('userStatusMsg', '' + got[i].getReturnMsg()); break;\n"
            + "  }\n"
            + "  job.executeDelCmd(got[i].getFileName());\n"
            + "}\n"));
        t.setMaskOption(BCIOMaskOption.SCRIPTS);
        SSHFTPClientImpl c = new SSHFTPClientImpl("Host1", "Partner1", null, t, null, null, TracerFactory.getTracer());
        c.setRootDir(tmp.getPath());
        FesiScriptHandler h = new FesiScriptHandler();
        h.initialize(new String(t.getScriptsFile().getContent()), null, TracerFactory.getTracer());
        h.evaluate(c);
        return c;
    }

    @Test
    public void scriptGetsMatchingFilesAndRemovesThem() throws Exception {
        Files.write(new File(sRemote, "a.edi").toPath(), "A".getBytes());
        Files.write(new File(sRemote, "b.edi").toPath(), "BB".getBytes());
        Files.write(new File(sRemote, "c.txt").toPath(), "C".getBytes());
        File tmp = sTmp.newFolder("in");

        SSHFTPClientImpl c = run("secret", tmp);

        assertEquals(c.getUserReply().getReturnMsg(), 200, c.getUserReply().getReturnCode());
        String[] local = tmp.list();
        Arrays.sort(local);
        assertArrayEquals(new String[] {"a.edi", "b.edi"}, local);
        assertEquals("BB", new String(Files.readAllBytes(new File(tmp, "b.edi").toPath())));
        assertArrayEquals(new String[] {"c.txt"}, sRemote.list());
    }

    @Test
    public void wrongPasswordRefused() throws Exception {
        SSHFTPClientImpl c = run("wrong", sTmp.newFolder("in2"));
        assertEquals("500", c.getUserStatusCode());
        assertTrue(c.getUserStatusMsg(), c.getUserStatusMsg().contains("Authentication methods have been exhausted"));
    }
}
