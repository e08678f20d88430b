package com.tibco.ax.fw.runtime.outbound.transport.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.outbound.transport.TransportFactory;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.transport.ftp.TestRuntime;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J22: an outbound payload put to the partner's FTP server by the transport that
 * TransportFactory makes from the partner's outbound FTP transport, under the name its file mask
 * gives, and the failed login reported to the calling service with the server's reply.
 */
public class FtpPutTransportTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    static FtpServer sServer;
    static IRepository sRepo;
    static File sRemote;

    @BeforeClass
    public static void setUp() throws Exception {
        TestRuntime.sStart("ftpput", sTmp.newFolder("logs"));
        sRepo = ConfigurationRepository.dft().openForEdit(null);
        sRemote = sTmp.newFolder("remote");
        new File(sRemote, "out").mkdir();
        sServer = TestRuntime.sFtpServer(sRemote);
    }

    @AfterClass
    public static void tearDown() {
        sServer.stop();
        sRepo.close();
        RuntimeBootstrap.sShutdown(null);
    }

    static TestRuntime.Service put(String password, String mask, byte[] payload) throws Exception {
        IPProfileStore ps = sRepo.getPProfileStore();
        int port = ((DefaultFtpServer) sServer).getListener("default").getPort();
        IParticipant partner = ps.addPartnerProfile("P" + System.nanoTime());
        IFtpTransport t = (IFtpTransport) TestRuntime.sTransport(partner, BCTransportType.FTP,
            BCFlowDirection.OUTBOUND, "ftp://localhost:" + port + "/out");
        t.setUsername("partner");
        t.setPassword(password);
        t.setMaskOption(BCIOMaskOption.FILEMASK);
        t.setMaskProperties(mask);
        BCTrace trace = TracerFactory.getTracer();
        TestRuntime.Service svc = new TestRuntime.Service();
        MessageData data = new MessageData(payload);
        TransportConfigWrapper w = TransportConfigWrapper.sCreateConfigTrWrapper(
            TestRuntime.sContext(ps.addHostProfile("H" + System.nanoTime(), false), partner, data), t, trace);
        TransportFactory.prepareToSend(w, data, svc, "s1", trace).send(trace);
        return svc;
    }

    @Test
    public void putsPayloadUnderMaskName() throws Exception {
        TestRuntime.Service svc = put("secret", "order.edi", "ISA*00".getBytes());
        assertEquals(svc.mReply.getStatusMsg(), "226", svc.mReply.getStatusCode());
        assertEquals("ISA*00", new String(Files.readAllBytes(new File(sRemote, "out/order.edi").toPath())));
    }

    @Test
    public void refusedLoginReportedToService() throws Exception {
        TestRuntime.Service svc = put("wrong", "x.edi", "x".getBytes());
        assertEquals("530", svc.mReply.getStatusCode());
        assertTrue(!new File(sRemote, "out/x.edi").exists());
    }
}
