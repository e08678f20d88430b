package com.tibco.ax.fw.runtime.outbound.transport.sshftp;

import static org.junit.Assert.assertEquals;

import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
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

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J22 over SFTP: an outbound payload put to the partner's SFTP server by the transport that
 * TransportFactory makes from the partner's outbound SSHFTP transport, under its mask name.
 */
public class SshFtpPutTransportTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    static SshServer sServer;
    static IRepository sRepo;
    static File sRemote;

    @BeforeClass
    public static void setUp() throws Exception {
        TestRuntime.sStart("sftpput", sTmp.newFolder("logs"));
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

    @Test
    public void putsPayloadUnderMaskName() throws Exception {
        IParticipant partner = sRepo.getPProfileStore().addPartnerProfile("P1");
        ISshFtpTransport t = TestRuntime.sSshFtpTransport(sRepo, partner, sServer, BCFlowDirection.OUTBOUND, "secret");
        t.setMaskOption(BCIOMaskOption.FILEMASK);
        t.setMaskProperties("order.edi");
        BCTrace trace = TracerFactory.getTracer();
        TestRuntime.Service svc = new TestRuntime.Service();
        MessageData data = new MessageData("ISA*00".getBytes());
        TransportConfigWrapper w = TransportConfigWrapper.sCreateConfigTrWrapper(
            TestRuntime.sContext(sRepo.getPProfileStore().addHostProfile("H1", false), partner, data), t, trace);
        TransportFactory.prepareToSend(w, data, svc, "s1", trace).send(trace);
        assertEquals(svc.mReply.getStatusMsg(), "200", svc.mReply.getStatusCode());
        assertEquals("ISA*00", new String(Files.readAllBytes(new File(sRemote, "order.edi").toPath())));
    }
}
