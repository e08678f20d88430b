package com.tibco.plugin.runtime.om.transport.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.TransportFactory;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.poller.file.FilePoller;
import com.tibco.ax.fw.runtime.poller.file.FilePollerConfig;
import com.tibco.ax.fw.runtime.transport.ftp.TestRuntime;
import com.tibco.ax.fw.runtime.util.FileFilterList;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J15 in: a file dropped into the partner's directory under the poller's root is picked up and
 * handed, as the host's file starter hands on its event, to the gateway's FILE transport, which
 * reads the payload and takes protocol, partner and operation from the directory layout; an
 * event that is not a create or modify, and a negative size, are refused.
 */
public class FileInboundTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        TestRuntime.sStart("filein", sTmp.newFolder("logs"));
    }

    @AfterClass
    public static void tearDown() {
        RuntimeBootstrap.sShutdown(null);
    }

    /** The file starter's event for a file under the configured root. */
    static XiNode event(String action, File root, File f, long size) throws Exception {
        XiNode doc = XiFactoryFactory.newInstance().createDocument();
        XiNode out = doc.appendElement(ExpandedName.makeName("http://www.tibco.com/namespaces/tnt/plugins/file",
            "EventSourceOuputNoContentClass"));
        XiChild.appendString(out, ExpandedName.makeName("action"), action);
        XiNode info = out.appendElement(ExpandedName.makeName("fileInfo"));
        XiChild.appendString(info, ExpandedName.makeName("fullName"), f.getPath());
        XiChild.appendString(info, ExpandedName.makeName("fileName"), f.getName());
        XiChild.appendString(info, ExpandedName.makeName("location"), f.getParent());
        XiChild.appendString(info, ExpandedName.makeName("configuredFileName"), root.getPath() + "/*");
        XiChild.appendString(info, ExpandedName.makeName("size"), String.valueOf(size));
        return doc;
    }

    @Test
    public void polledFileHandedToGatewayWithProtocolPartnerAndOperation() throws Exception {
        File root = sTmp.newFolder("in");
        File dir = new File(root, "EZComm/PartnerA/Orders_Init");
        dir.mkdirs();
        File po = new File(dir, "po.edi");
        Files.write(po.toPath(), "ISA*00".getBytes());
        Files.write(new File(dir, "po.tmp").toPath(), "partial".getBytes());

        LinkedBlockingQueue<File> q = new LinkedBlockingQueue<File>();
        BCTrace trace = TracerFactory.getTracer();
        FilePoller p = new FilePoller(new FilePollerConfig(root, new FileFilterList("*.edi"), true, 50, 0), q, trace);
        p.start();
        File picked;
        try {
            picked = q.poll(5, TimeUnit.SECONDS);
        } finally {
            p.stop();
        }
        assertEquals(po.getCanonicalFile(), picked.getCanonicalFile());

        GatewayTransport gw = TransportFactory.sCreateInboundTransport("FILE", event("create", root, picked, picked.length()), null, trace);
        assertEquals("EZComm", gw.getBusinessProtocol());
        assertEquals("PartnerA", gw.inferFromPartner());
        assertEquals("Orders/Init", gw.inferOperationID());
        assertArrayEquals("ISA*00".getBytes(), gw.getMessage().getMsgAsBytes(null));
    }

    @Test
    public void removeEventAndNegativeSizeRefused() throws Exception {
        File root = sTmp.newFolder("in2");
        File f = new File(root, "EZComm/PartnerA/a.edi");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "A".getBytes());
        BCTrace trace = TracerFactory.getTracer();
        for (Object[] c : new Object[][] {{"remove", 1L}, {"create", -1L}}) {
            try {
                TransportFactory.sCreateInboundTransport("FILE", event((String) c[0], root, f, (Long) c[1]), null, trace);
                fail("accepted " + c[0] + " " + c[1]);
            } catch (RuntimeException e) {
                // refused by the transport
            }
        }
        // the negative size removes the file it names
        assertFalse(f.exists());
    }
}
