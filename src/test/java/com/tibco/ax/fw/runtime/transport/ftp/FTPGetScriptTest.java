package com.tibco.ax.fw.runtime.transport.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.util.FesiScriptHandler;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J14: a partner FTP server polled the way FTPPoller does it with a custom script: FTPClientImpl
 * on the partner's FTP transport, driven by FesiScriptHandler, gets the matching files into the
 * poller's temp directory and renames them on the server; a wrong password is refused.
 */
public class FTPGetScriptTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    static FtpServer sServer;
    static int sPort;
    static IRepository sRepo;
    static File sRemote;

    @BeforeClass
    public static void setUp() throws Exception {
        TestRuntime.sStart("ftpget", sTmp.newFolder("logs"));
        sRepo = ConfigurationRepository.dft().openForEdit(null);
        sRemote = sTmp.newFolder("remote");
        sServer = TestRuntime.sFtpServer(sRemote);
        sPort = ((DefaultFtpServer) sServer).getListener("default").getPort();
    }

    @AfterClass
    public static void tearDown() {
        sServer.stop();
        sRepo.close();
        RuntimeBootstrap.sShutdown(null);
    }

    /** The partner's FTP transport as the repository builds it, running the given script if any. */
    static IFtpTransport transport(String user, String pwd, String script) {
        IFtpTransport t = (IFtpTransport) TestRuntime.sTransport(sRepo.getPProfileStore().addPartnerProfile("P" + System.nanoTime()),
            BCTransportType.FTP, BCFlowDirection.INBOUND, "ftp://localhost:" + sPort);
        t.setUsername(user);
        t.setPassword(pwd);
        if (script != null) {
            t.setScriptsFile(TestRuntime.sScript(sRepo, script));
            t.setMaskOption(BCIOMaskOption.SCRIPTS);
        }
        return t;
    }

    @Test
    public void scriptGetsMatchingFilesAndRenamesThem() throws Exception {
        Files.write(new File(sRemote, "a.edi").toPath(), "A".getBytes());
        Files.write(new File(sRemote, "b.edi").toPath(), "BB".getBytes());
        Files.write(new File(sRemote, "c.txt").toPath(), "C".getBytes());
        File tmp = sTmp.newFolder("in");

        IFtpTransport t = transport("partner", "secret", "var r = job.connect();\n"
            + "if (r.getReturnCode() != 230) { job.put('userStatusCode', '' + r.getReturnCode()); }\n"
            + "else {\n"
            + "  var got = job.executeMgetCmd('*.edi');\n"
            + "  for (var i = 0; i < got.length; i++) job.executeRenameCmd(got[i].getFileName(), got[i].getFileName() + '.done');\n"
            + "  job.disconnect();\n"
            + "}\n");
        FTPClientImpl c = new FTPClientImpl("Host1", "Partner1", "EZComm", null, t, null, null, TracerFactory.getTracer());
        c.setRootDir(tmp.getPath() + "/");
        FesiScriptHandler h = new FesiScriptHandler();
        h.initialize(new String(t.getScriptsFile().getContent()), null, TracerFactory.getTracer());
        h.evaluate(c);

        assertEquals(c.getUserReply().getReturnMsg(), 200, c.getUserReply().getReturnCode());
        String[] local = tmp.list();
        Arrays.sort(local);
        assertArrayEquals(new String[] {"a.edi", "b.edi"}, local);
        assertEquals("BB", new String(Files.readAllBytes(new File(tmp, "b.edi").toPath())));
        assertTrue(c.getReplies().getReply("a.edi") != null);
        String[] remote = sRemote.list();
        Arrays.sort(remote);
        assertArrayEquals(new String[] {"a.edi.done", "b.edi.done", "c.txt"}, remote);
    }

    @Test
    public void wrongPasswordRefused() throws Exception {
        FTPClientImpl c = new FTPClientImpl("Host1", "Partner1", "EZComm", null, transport("partner", "wrong", null), null, null,
            TracerFactory.getTracer());
        FTPReply r = c.connect();
        assertEquals(530, r.getReturnCode());
    }
}
