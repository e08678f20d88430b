package com.tibco.ax.fw.runtime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A request that the private process publishes on the bus, or a file it drops in the
 * protocol's outbound file poller directory, is taken by the interior server through the
 * outbound BMH service, whose context the host hands on to the MSH, and the outbound MSH service
 * posts it to the partner's HTTP receiver that the binding names.
 */
public class OutboundFlowTest {

    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    private static final String PAYLOAD = new String(InteriorServerFixture.PAYLOAD);

    @BeforeClass
    public static void startServer() throws Exception {
        InteriorServerFixture.server(sTmp.getRoot());
    }

    private HttpServer mPartner;
    private final BlockingQueue<String> mReceived = new ArrayBlockingQueue<String>(10);

    /** The partner's HTTP receiver: takes the post and answers "received". */
    @Before
    public void partner() throws Exception {
        mPartner = HttpServer.create(new InetSocketAddress("localhost", InteriorServerFixture.PARTNER_HTTP_PORT), 0);
        mPartner.createContext("/", ex -> {
            String got = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(readAll(ex.getRequestBody()), "UTF-8");
            byte[] reply = "received".getBytes("UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
            mReceived.add(got);
        });
        mPartner.start();
    }

    @After
    public void stop() {
        mPartner.stop(0);
    }

    @Test
    public void busRequestIsPostedToThePartner() throws Exception {
        TibrvRvdTransport bus = new TibrvRvdTransport(InteriorServerFixture.BUS_SERVICE, null, "tcp:" + InteriorServerFixture.BUS_PORT);
        try {
            TibrvMsg data = new TibrvMsg();
            data.add("standardID", InteriorServerFixture.PROTOCOL);
            data.add("fromTp", InteriorServerFixture.HOST);
            data.add("toTp", InteriorServerFixture.PARTNER);
            data.add("operationID", "BC/1.0/Notify");
            data.add("plainRequest", PAYLOAD);
            TibrvMsg request = new TibrvMsg();
            request.add("^data^", data);
            request.setSendSubject("AX.BC.inst1." + InteriorServerFixture.PROTOCOL + ".INITIATOR.REQUEST");
            bus.send(request);
            assertEquals("POST /edi " + PAYLOAD, mReceived.poll(20, TimeUnit.SECONDS));
        } finally {
            bus.destroy();
        }
    }

    /**
     * The file is taken for the partner whose directory it is in; once the partner has it, and
     * the MSH's reply is back at the BMH, it is deleted as the poller's settings say. A file for a
     * partner that is not configured is moved to the poller's error directory.
     */
    @Test
    public void droppedFileIsPostedToThePartner() throws Exception {
        File order = drop(InteriorServerFixture.PARTNER, "order.xml");
        assertEquals("POST /edi " + PAYLOAD, mReceived.poll(20, TimeUnit.SECONDS));
        File failed = new File(sTmp.getRoot(), InteriorServerFixture.OB_FILE_ERROR_DIR);
        File unknown = drop("Nobody", "other.xml");
        for (int i = 0; i < 40 && (order.exists() || unknown.exists()); i++) {
            Thread.sleep(250);
        }
        assertFalse(order.exists());
        assertFalse(new File(failed, "order.xml").exists());
        assertFalse(unknown.exists());
        assertTrue(new File(failed, "other.xml").exists());
        assertEquals(null, mReceived.poll());
    }

    /** A file dropped whole in the partner's directory below the poller's */
    private static File drop(String partner, String name) throws Exception {
        File dir = new File(new File(sTmp.getRoot(), InteriorServerFixture.OB_FILE_DIR), partner);
        dir.mkdirs();
        File file = Files.write(sTmp.newFile().toPath(), InteriorServerFixture.PAYLOAD).toFile();
        return Files.move(file.toPath(), new File(dir, name).toPath()).toFile();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
