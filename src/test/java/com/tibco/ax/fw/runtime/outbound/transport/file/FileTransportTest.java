package com.tibco.ax.fw.runtime.outbound.transport.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFileTransport;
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J15 out: an outbound payload written into the partner's local directory by the transport that
 * TransportFactory makes from the partner's FILE transport, and the same transport run by a
 * custom script through the FILE client, whose status and delete flag the transport acts on.
 */
public class FileTransportTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    static IRepository sRepo;

    @BeforeClass
    public static void setUp() throws Exception {
        TestRuntime.sStart("fileout", sTmp.newFolder("logs"));
        sRepo = ConfigurationRepository.dft().openForEdit(null);
    }

    @AfterClass
    public static void tearDown() {
        sRepo.close();
        RuntimeBootstrap.sShutdown(null);
    }

    static TestRuntime.Service send(File dir, String mask, String script, MessageData data) throws Exception {
        IPProfileStore ps = sRepo.getPProfileStore();
        IParticipant partner = ps.addPartnerProfile("P" + System.nanoTime());
        IFileTransport t = (IFileTransport) TestRuntime.sTransport(partner, BCTransportType.FILE, BCFlowDirection.OUTBOUND,
            "file://" + dir.getPath());
        if (script == null) {
            t.setMaskOption(BCIOMaskOption.FILEMASK);
            t.setFileMaskProperties(mask);
        } else {
            t.setScriptsFile(TestRuntime.sScript(sRepo, script));
            t.setMaskOption(BCIOMaskOption.SCRIPTS);
        }
        BCTrace trace = TracerFactory.getTracer();
        TestRuntime.Service svc = new TestRuntime.Service();
        TransportConfigWrapper w = TransportConfigWrapper.sCreateConfigTrWrapper(
            TestRuntime.sContext(ps.addHostProfile("H" + System.nanoTime(), false), partner, data), t, trace);
        TransportFactory.prepareToSend(w, data, svc, "s1", trace).send(trace);
        return svc;
    }

    @Test
    public void writesPayloadUnderMaskName() throws Exception {
        File dir = sTmp.newFolder("out");
        TestRuntime.Service svc = send(dir, "order.edi", null, new MessageData("ISA*00".getBytes()));
        assertEquals(svc.mReply.getStatusMsg(), "200", svc.mReply.getStatusCode());
        assertEquals("ISA*00", new String(Files.readAllBytes(new File(dir, "order.edi").toPath())));
    }

    @Test
    public void scriptStatusAndDeleteFlagTakenFromFileClient() throws Exception {
        File dir = sTmp.newFolder("scripted");
        File ref = new File(sTmp.getRoot(), "payload.edi");
        Files.write(ref.toPath(), "ISA*01".getBytes());
        // the script copies the referenced payload, keeps it (deleteFileRef given as a string) and
        // reports its own status code
        TestRuntime.Service svc = send(dir, null,
            "var src = new java.io.File(job.get('srcFilePath'), job.get('srcFileName'));\n"
                + "java.nio.file.Files.copy(src.toPath(), new java.io.File('" + dir.getPath() + "', job.get('tpName') + '.edi').toPath());\n"
                + "job.put('deleteFileRef', 'false');\n"
                + "job.put('userStatusCode', '201');\n",
            new MessageData(ref.getPath(), false));
        assertEquals(svc.mReply.getStatusMsg(), "201", svc.mReply.getStatusCode());
        assertTrue(ref.exists());
        assertEquals(1, dir.list().length);
        assertEquals("ISA*01", new String(Files.readAllBytes(dir.listFiles()[0].toPath())));
    }
}
