package com.tibco.ax.fw.runtime.outbound.transport.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.transport.ftp.TestRuntime;
import com.tibco.tibrv.TibrvMsg;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The private process's request to a partner whose transport is FTP, taken by the interior
 * server through its launcher, is put to the partner's FTP server under the name its file mask
 * gives, and the private process gets the server's reply; a login that the server refuses is
 * reported to the private process with the server's reply, and nothing is put.
 */
public class FtpPutTransportTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    static FtpServer sServer;
    static File sRemote;

    @BeforeClass
    public static void setUp() throws Exception {
        sRemote = sTmp.newFolder("remote");
        new File(sRemote, "out").mkdir();
        sServer = TestRuntime.sFtpServer(sRemote);
        int port = ((DefaultFtpServer) sServer).getListener("default").getPort();
        InteriorServerFixture.server(sTmp.newFolder("server"), null, new Properties(), r -> {
            partner(r, "FtpPartner", port, "secret", "order.edi");
            partner(r, "RefusedPartner", port, "wrong", "x.edi");
            IFtpTransport t = (IFtpTransport) InteriorServerFixture.sendTo(r, "ListingPartner", BCTransportType.FTP,
                "ftp://localhost:" + port + "/out");
            t.setUsername("partner");
            t.setPassword("secret");
            t.setScriptsFile(TestRuntime.sScript(r, "job.connect();\n"
                + "job.executePutCmd(job.get('dataObj'), false, 'listed.edi');\n"
                + "job.put('userStatusMsg', '' + job.executeLsCmd('').getRemoteFileList());\n"
                + "job.disconnect();\n"));
            t.setMaskOption(BCIOMaskOption.SCRIPTS);
        });
    }

    @AfterClass
    public static void tearDown() {
        sServer.stop();
    }

    static void partner(IRepository r, String name, int port, String password, String mask) {
        IFtpTransport t = (IFtpTransport) InteriorServerFixture.sendTo(r, name, BCTransportType.FTP, "ftp://localhost:"
            + port + "/out");
        t.setUsername("partner");
        t.setPassword(password);
        t.setMaskOption(BCIOMaskOption.FILEMASK);
        t.setMaskProperties(mask);
    }

    @Test
    public void putsPayloadUnderMaskName() throws Exception {
        TibrvMsg reply = InteriorServerFixture.request("FtpPartner", "plainRequest", "ISA*00");
        assertEquals(String.valueOf(reply.get("statusMsg")), "226", String.valueOf(reply.get("statusCode")));
        assertEquals("ISA*00", new String(Files.readAllBytes(new File(sRemote, "out/order.edi").toPath())));
    }

    @Test
    public void refusedLoginReportedToThePrivateProcess() throws Exception {
        TibrvMsg reply = InteriorServerFixture.request("RefusedPartner", "plainRequest", "x");
        assertEquals(String.valueOf(reply.get("statusMsg")), "530", String.valueOf(reply.get("statusCode")));
        assertTrue(!new File(sRemote, "out/x.edi").exists());
    }

    /** A put script that lists the server's directory after its put gets the listing, with the file it put */
    @Test
    public void scriptListsTheDirectoryAfterItsPut() throws Exception {
        TibrvMsg reply = InteriorServerFixture.request("ListingPartner", "plainRequest", "ISA*01");
        assertTrue(String.valueOf(reply.get("statusMsg")), String.valueOf(reply.get("statusMsg")).contains("listed.edi"));
    }
}
