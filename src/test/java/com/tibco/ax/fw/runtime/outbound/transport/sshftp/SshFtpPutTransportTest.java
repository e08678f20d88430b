/*
 * Starts an SFTP server rooted in a temporary folder, then the interior server, whose setup
 * callback points the SftpPartner's SSHFTP transport at that server's port with a fixed mask file
 * name. The test sends a request to that partner and reads the file back from the folder. The
 * server and the folder are static because setUp makes them once and both the test and tearDown
 * use them.
 */
package com.tibco.ax.fw.runtime.outbound.transport.sshftp;

import static org.junit.Assert.assertEquals;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.transport.ftp.TestRuntime;
import com.tibco.tibrv.TibrvMsg;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The private process's request to a partner whose transport is SSHFTP, taken by
 * the interior server through its launcher, is put to the partner's SFTP server, whose key the
 * partner's transport knows, under its mask name.
 */
public class SshFtpPutTransportTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    static SshServer sServer;
    static File sRemote;

    @BeforeClass
    public static void setUp() throws Exception {
        sRemote = sTmp.newFolder("remote");
        sServer = TestRuntime.sSftpServer(sRemote);
        InteriorServerFixture.server(sTmp.newFolder("server"), null, new Properties(), r -> {
            ISshFtpTransport t = (ISshFtpTransport) InteriorServerFixture.sendTo(r, "SftpPartner", BCTransportType.SSHFTP,
                "sshftp://localhost:" + sServer.getPort() + "/");
            TestRuntime.sSshFtpLogin(r, r.getPProfileStore().getProfileByName("SftpPartner"), t, sServer, "secret");
            // With the file mask option, the mask properties give the name of the file to write,
            // here a plain name with no wildcards, so the put lands as exactly order.edi.
            t.setMaskOption(BCIOMaskOption.FILEMASK);
            t.setMaskProperties("order.edi");
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        sServer.stop(true);
    }

    @Test
    public void putsPayloadUnderMaskName() throws Exception {
        TibrvMsg reply = InteriorServerFixture.request("SftpPartner", "plainRequest", "ISA*00");
        assertEquals(String.valueOf(reply.get("statusMsg")), "200", String.valueOf(reply.get("statusCode")));
        // The comparison is exact, so nothing may be added around the payload.
        assertEquals("ISA*00", new String(Files.readAllBytes(new File(sRemote, "order.edi").toPath())));
    }
}
