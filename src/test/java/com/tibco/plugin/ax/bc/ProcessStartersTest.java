package com.tibco.plugin.ax.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.EngineContext;
import com.tibco.pe.plugin.EventSourceContext;
import com.tibco.pe.plugin.ProcessDefinitionContext;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserFactory;
import com.tibco.xml.datamodel.helpers.XiSerializer;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * On a shared resource made and saved with the design forms from the running server's
 * store, each process starter starts a job for each of two messages of the interior server
 * (started through the launcher): the responder-request starter for two partners' posts, the
 * receive-response starter for the acknowledgements of two requests of the private process, the
 * misc-message starter for the error notices of two requests the partner refuses.
 */
public class ProcessStartersTest {

    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @Test
    public void eachStarterStartsAJobForEachOfTwoServerMessages() throws Exception {
        final File project = sTmp.newFolder("project");
        InteriorServerMain server = InteriorServerFixture.server(sTmp.newFolder("server"), null, null, () -> design(project));
        RepoAgent ra = new RepoAgent(project, "project", true, null, null);
        BlockingQueue<XiNode> requests = new ArrayBlockingQueue<XiNode>(4);
        BlockingQueue<XiNode> responses = new ArrayBlockingQueue<XiNode>(4);
        BlockingQueue<XiNode> errors = new ArrayBlockingQueue<XiNode>(4);
        B2BEventSource[] starters = { starter(new B2BResponderRequestEventSource(), ra, requests, "<operationName>BC/1.0/Notify</operationName>"),
            starter(new B2BReceiveResponseEventSource(), ra, responses, "<operationName>BC/1.0/Notify</operationName>"),
            starter(new B2BReceiveMiscMsgEventSource(), ra, errors, "<miscMsgName>ErrorNotify</miscMsgName>") };
        // the partner's HTTP receiver takes the server's posts of the first two orders and refuses the others
        HttpServer partner = HttpServer.create(new InetSocketAddress("localhost", InteriorServerFixture.PARTNER_HTTP_PORT), 0);
        partner.createContext("/", ex -> {
            String order = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            ex.sendResponseHeaders(order.matches(".*id=\"[12]\".*") ? 200 : 500, -1);
            ex.close();
        });
        partner.start();
        TibrvRvdTransport bus = new TibrvRvdTransport(InteriorServerFixture.BUS_SERVICE, null, "tcp:" + InteriorServerFixture.BUS_PORT);
        try {
            for (int i = 1; i <= 2; i++) {
                HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getHttpPort() + "/EDI?fromTp="
                    + InteriorServerFixture.PARTNER + "&toTp=" + InteriorServerFixture.HOST).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/xml");
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (InteriorServerFixture.PARTNER_USER + ":" + InteriorServerFixture.PARTNER_PASSWORD).getBytes("UTF-8")));
                try (OutputStream out = c.getOutputStream()) {
                    out.write(("<order id=\"" + i + "\"/>").getBytes("UTF-8"));
                }
                assertEquals(200, c.getResponseCode());
            }
            for (int i = 1; i <= 4; i++) {
                send(bus, i);
            }
            for (int i = 1; i <= 2; i++) {
                XiNode job = requests.poll(20, TimeUnit.SECONDS);
                assertNotNull("no responder-request job " + i + ": " + Arrays.toString(starters[0].getConfigErrors()), job);
                String xml = XiSerializer.serialize(job);
                assertTrue(xml, xml.contains(InteriorServerFixture.PARTNER) && xml.contains("order id=\""));
                job = responses.poll(20, TimeUnit.SECONDS);
                assertNotNull("no receive-response job " + i + ": " + Arrays.toString(starters[1].getConfigErrors()), job);
                xml = XiSerializer.serialize(job);
                assertTrue(xml, xml.contains(">request") && xml.contains(">200<"));
                job = errors.poll(20, TimeUnit.SECONDS);
                assertNotNull("no misc-message job " + i + ": " + Arrays.toString(starters[2].getConfigErrors()), job);
                xml = XiSerializer.serialize(job);
                assertTrue(xml, xml.contains(">request"));
            }
        } finally {
            bus.destroy();
            partner.stop(0);
            for (B2BEventSource es : starters) {
                es.destroy();
            }
        }
    }

    /** A request of the private process on the bus, to the partner */
    static void send(TibrvRvdTransport bus, int i) throws Exception {
        TibrvMsg data = new TibrvMsg();
        data.add("standardID", InteriorServerFixture.PROTOCOL);
        data.add("fromTp", InteriorServerFixture.HOST);
        data.add("toTp", InteriorServerFixture.PARTNER);
        data.add("operationID", "BC/1.0/Notify");
        data.add("closure", "request" + i);
        data.add("plainRequest", "<order id=\"" + i + "\"/>");
        TibrvMsg request = new TibrvMsg();
        request.add("^data^", data);
        request.setSendSubject("AX.BC.inst1." + InteriorServerFixture.PROTOCOL + ".INITIATOR.REQUEST");
        bus.send(request);
    }

    /** What the designer does with the shared resource's form: imports the protocol from the store and saves the project. */
    static Object design(File project) throws Exception {
        B2BServerSharedUI shared = DesignTimeImportTest.imported(new DesignerDocument(new RepoAgent(project, "project", false, null, null), null),
            InteriorServerFixture.PROTOCOL, "org.hsqldb.jdbc.JDBCDriver", InteriorServerFixture.URL, "SA", "");
        // the saved resource keeps the identity its first opening assigned, which keys its transport
        String saved = new String(Files.readAllBytes(new File(project, "BC.bcsc").toPath()), "UTF-8");
        assertTrue(saved, shared.getValue("identity").length() > 0 && saved.contains("<identity>" + shared.getValue("identity") + "<"));
        return null;
    }

    /** A process starter of the engine on the saved resource, each of whose jobs goes to the queue. */
    static B2BEventSource starter(B2BEventSource es, RepoAgent ra, BlockingQueue<XiNode> jobs, String message) throws Exception {
        es.setName(es.getClass().getSimpleName(), "/Processes/Start.process");
        es.init(new EventSourceContext(new EngineContext("engine1", true), false, (data, ec) -> jobs.offer(data)));
        es.setConfigParms(XiParserFactory.newInstance().parse(new InputSource(new StringReader(
            "<config><sharedB2BConfig>/BC.bcsc</sharedB2BConfig>" + message + "<parsePayload>true</parsePayload></config>"))).getFirstChild(), ra, new ProcessDefinitionContext("Start"));
        es.activate();
        return es;
    }
}
