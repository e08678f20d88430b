package com.tibco.ax.fw.runtime.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.util.aemeta.BoValidationError;
import com.tibco.ax.fw.util.aemeta.ComplexElemData;
import com.tibco.ax.fw.util.aemeta.SimpleType;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.ActivityContext;
import com.tibco.pe.plugin.ActivityController;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.EngineContext;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.pe.plugin.ProcessDefinitionContext;
import com.tibco.plugin.ax.bc.B2BSendRequestActivity;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserFactory;
import com.tibco.xml.datamodel.helpers.XiSerializer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * A private process's send-request activity, on a project whose shared configuration names
 * the protocol and the bus of the interior server started by the launcher, publishes its request
 * on the bus; the server posts it to the partner's HTTP receiver, and its answer carries the
 * closure back and resumes the job with the status; a synchronous request with no closure field
 * is refused as the activity refuses it.
 */
public class PrivateProcessBusTest {

    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @Test
    public void sendRequestReachesThePartnerAndGetsTheServersAnswer() throws Exception {
        InteriorServerFixture.server(sTmp.newFolder());
        BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
        HttpServer partner = HttpServer.create(new InetSocketAddress("localhost", InteriorServerFixture.PARTNER_HTTP_PORT), 0);
        partner.createContext("/", ex -> {
            received.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        partner.start();
        String response = "<aeInfoList><name>BCInitiatorResponse</name><subject>INITIATOR.RESPONSE</subject><isFromBC>true</isFromBC>"
            + "<closureFld>closure</closureFld><aeSchemaDetails><rootElementName>InitiatorResponse</rootElementName></aeSchemaDetails></aeInfoList>"
            + "<opInfoList><name>BC/1.0/Notify</name><isNotify>false</isNotify></opInfoList>";
        String request = "<aeInfoList><name>BCInitiatorRequest</name><subject>INITIATOR.REQUEST</subject><isFromBC>false</isFromBC>"
            + "<payLoadFld>plainRequest</payLoadFld><aeSchemaDetails><rootElementName>InitiatorRequest</rootElementName></aeSchemaDetails></aeInfoList>";
        XiNode input = xml("<SendRequestInput xmlns='urn:ezcomm'><BCInitiatorRequest><standardID>EDI</standardID><fromTp>Host1</fromTp>"
            + "<toTp>Partner1</toTp><operationID>BC/1.0/Notify</operationID></BCInitiatorRequest>"
            + "<body><stringData>&lt;order/&gt;</stringData></body></SendRequestInput>").getParentNode();
        String config = "<config><sharedB2BConfig>/BC.bcsc</sharedB2BConfig><operationName>BC/1.0/Notify</operationName>"
            + "<responseWaitTime>30</responseWaitTime></config>";

        B2BSendRequestActivity act = activity(project(request.replace("<payLoadFld>", "<closureFld>closure</closureFld><payLoadFld>") + response), config);
        ProcessContext pc = new ProcessContext(1, "job1");
        ActivityController ctl = new ActivityController(act, pc);
        pc.setActivityController(ctl);
        try {
            act.eval(pc, input);
            assertTrue(ctl.isPending());
            assertEquals("<order/>", received.poll(20, TimeUnit.SECONDS));
            String out = XiSerializer.serialize(ctl.waitForOutput(input));
            assertTrue(out, out.contains("<ns0:statusCode>200</ns0:statusCode>"));
        } finally {
            act.destroy();
            partner.stop(0);
        }

        B2BSendRequestActivity noClosure = activity(project(request + response), config);
        pc = new ProcessContext(2, "job2");
        pc.setActivityController(new ActivityController(noClosure, pc));
        try {
            noClosure.eval(pc, input);
            fail("sent without a closure field");
        } catch (ActivityException e) {
            assertEquals("BW-BCPLUGIN-100008", e.getErrorCode());
        } finally {
            noClosure.destroy();
        }
    }

    /** A private process's reply is read against its message schema: a field declared long takes a number and refuses text */
    @Test
    public void replyFieldDeclaredLongRefusesText() throws Exception {
        ComplexElemData reply = new ComplexElemData("ReplyType");
        reply.setAttribute("aeLocal", "Reply");
        reply.addChild("count", new SimpleType("long", 1));
        assertEquals("12", reply.createCanonicalMsg("<Reply><count>12</count></Reply>").get("count"));
        try {
            reply.createCanonicalMsg("<Reply><count>twelve</count></Reply>");
            fail("text taken for a long");
        } catch (BoValidationError e) {
            assertTrue(e.getMessage(), e.getMessage().contains("count"));
        }
    }

    static B2BSendRequestActivity activity(RepoAgent ra, String config) throws Exception {
        B2BSendRequestActivity act = new B2BSendRequestActivity();
        act.setName("Send Request", "/Processes/Send.process");
        act.init(new ActivityContext(new EngineContext("engine1", true), false));
        act.setConfigParms(xml(config), ra, new ProcessDefinitionContext("Send"));
        return act;
    }

    /** A project holding the shared configuration the designer saves for the server's protocol, on its bus */
    static RepoAgent project(String messages) throws Exception {
        return project(sTmp, "<pptransport>Tibrv</pptransport><bc_service>" + InteriorServerFixture.BUS_SERVICE
            + "</bc_service><bc_daemon>tcp:localhost:" + InteriorServerFixture.BUS_PORT + "</bc_daemon>"
            + "<bc_useReliableMessaging>Reliable</bc_useReliableMessaging><useNewApi>true</useNewApi>"
            + "<bc_prefix>AX.BC</bc_prefix><bc_installationName>inst1</bc_installationName>", messages);
    }

    static RepoAgent project(TemporaryFolder tmp, String transport, String messages) throws Exception {
        byte[] ae = ConfigurationRepository.dft().open(null).getOperationStore()
            .getGrammarByName(InteriorServerFixture.PROTOCOL).getAeSchemaBytes();
        File project = tmp.newFolder();
        String cfg = "<config><bc_protocol>EDI</bc_protocol><identity>" + project.getName() + "</identity>"
            + transport + "<protocolInfo>"
            + "<schemaList><name>http://www.tibco.com/bw/ax/bc/ae/schema/guid/EDI</name><content>"
            + Base64.getEncoder().encodeToString(ae) + "</content><isCompressed>false</isCompressed></schemaList>"
            + messages + "</protocolInfo></config>";
        Files.write(new File(project, "BC.bcsc").toPath(), cfg.getBytes("UTF-8"));
        return new RepoAgent(project, "project", true, null, null);
    }

    static XiNode xml(String text) throws Exception {
        return XiParserFactory.newInstance().parse(new InputSource(new StringReader(text))).getFirstChild();
    }
}
