package com.tibco.ax.fw.runtime.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.runtime.impl.EngineProperties;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.TransportFactory;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.ActivityContext;
import com.tibco.pe.plugin.ActivityController;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.EngineContext;
import com.tibco.pe.plugin.EventContext;
import com.tibco.pe.plugin.EventSourceContext;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.pe.plugin.ProcessDefinitionContext;
import com.tibco.plugin.ax.bc.B2BResponderRequestEventSource;
import com.tibco.plugin.ax.bc.B2BSendRequestActivity;
import com.tibco.plugin.ax.bc.B2BSendResponseActivity;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserFactory;
import com.tibco.xml.datamodel.helpers.XiSerializer;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * The private-process side over the bus, with the interior server started as the message handler
 * for the private process (RuntimeBootstrap.sInit, isBMH) on an installed repository: the J35
 * process starter gets the server's delivery (J19), and the J34 send-request activity reaches
 * the server's intake (J20) and gets its reply. The helpers serve the other bus tests too.
 */
public class PrivateProcessBusTest {

    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    public static String sDaemon;
    public static String sService;
    static File sDir;

    @BeforeClass
    public static void startBmh() throws Exception {
        // the back-office channel on a free port of this machine
        try (ServerSocket s = new ServerSocket(0)) {
            sDaemon = String.valueOf(s.getLocalPort());
        }
        IRepository r = install(sTmp);
        IServerInfo si = editServerInfo(r);
        ITibrvTransport pp = (ITibrvTransport) si.getIntercomponentsInfo().getBmhOutToPrivProc(BCTransportType.TIBRV);
        pp.setDaemonHost("localhost");
        pp.setDaemonPort(sDaemon);
        sService = pp.getService();
        startBmh(r, false);
    }

    /** Installs the product into an embedded repository and leaves it open for edit. */
    public static IRepository install(TemporaryFolder tmp) throws Exception {
        sDir = tmp.getRoot();
        Properties p = new Properties();
        p.put("bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
        p.put("bc.repo.db.url", "jdbc:hsqldb:mem:privproc;hsqldb.write_delay=false;hsqldb.tx=mvcc");
        p.put("bc.repo.db.user", "SA");
        p.put("bc.repo.db.password", "");
        p.put("bc.log.dir", tmp.getRoot().getPath());
        new ConfigStoreVersion();
        ConfigurationRepository.init(p);
        InstallBC.init(true, p.getProperty("bc.repo.db.driver"), p.getProperty("bc.repo.db.url"), "SA", "",
            tmp.getRoot().getPath(), "inst1", "AX.BC", 6, 2, 0, "v1", InstallBC.class.getClassLoader());
        return ConfigurationRepository.dft().openForEdit(null);
    }

    public static IServerInfo editServerInfo(IRepository r) {
        ISystemStore ss = r.getSystemStore();
        return (IServerInfo) ss.lockForEdit(ss.getServerInfo());
    }

    /** Applies the edits and starts the runtime as the message handler for the private process. */
    public static void startBmh(IRepository r, boolean alsoMsh) throws Exception {
        r.apply();
        r.close();
        ConfigurationRepository.finz();
        final Properties e = new Properties();
        e.put("gatewayProperties/server/installationName", "inst1");
        e.put("gatewayProperties/server/prefix", "AX.BC");
        e.put("gatewayProperties/server/isBMH", "true");
        e.put("gatewayProperties/server/isMSH", String.valueOf(alsoMsh));
        e.put(RuntimeConstants.PROP_SERVER_SHARED_DIR, sDir.getPath());
        e.put("gatewayProperties/server/bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
        e.put("gatewayProperties/server/bc.repo.db.url", "jdbc:hsqldb:mem:privproc;hsqldb.write_delay=false;hsqldb.tx=mvcc");
        e.put("gatewayProperties/server/bc.repo.db.user", "SA");
        e.put("gatewayProperties/server/bc.repo.db.password", "");
        RuntimeBootstrap.sInit(new EngineProperties(e, "inst1"));
    }

    @AfterClass
    public static void stop() {
        RuntimeBootstrap.sShutdown(TracerFactory.getTracer("PrivateProcessBusTest"));
    }

    /**
     * J35: the server's delivery of a ResponderRequest starts a job of a responder-request process
     * starter, configured with the shared configuration the designer saves (the protocol's AE
     * schema, the messages and the operation), with the decoded header and body; the job's
     * send-response activity (J34) answers to the server's intake.
     */
    @Test
    public void responderRequestStartsAProcessJob() throws Exception {
        RepoAgent ra = project("<aeInfoList><name>BCResponderRequest</name><subject>RESPONDER.REQUEST</subject><isFromBC>true</isFromBC>"
            + "<operationIDFld>operationID</operationIDFld><payLoadFld>plainRequest</payLoadFld>"
            + "<aeSchemaDetails><rootElementName>ResponderRequest</rootElementName></aeSchemaDetails></aeInfoList>"
            + "<aeInfoList><name>BCResponderResponse</name><subject>RESPONDER.RESPONSE</subject><isFromBC>false</isFromBC>"
            + "<payLoadFld>plainRequest</payLoadFld>"
            + "<aeSchemaDetails><rootElementName>ResponderResponse</rootElementName></aeSchemaDetails></aeInfoList>"
            + "<opInfoList><name>Order/1.0/Submit</name><isNotify>true</isNotify></opInfoList>");
        XiNode starter = xml("<config><sharedB2BConfig>/BC.bcsc</sharedB2BConfig><operationName>Order/1.0/Submit</operationName>"
            + "<parsePayload>true</parsePayload></config>");

        final BlockingQueue jobs = new ArrayBlockingQueue(1);
        B2BResponderRequestEventSource es = new B2BResponderRequestEventSource();
        es.setName("Receive Request", "/Processes/Receive.process");
        es.init(new EventSourceContext(new EngineContext("engine1", true), false, new EventSourceContext.JobStarter() {
            public void start(XiNode data, EventContext ec) {
                jobs.offer(data);
            }
        }));
        es.setConfigParms(starter, ra, new ProcessDefinitionContext("Receive"));
        es.activate();
        try {
            HashMap data = new HashMap();
            data.put("standardID", "BCRemote");
            data.put("fromTp", "Partner1");
            data.put("operationID", "Order/1.0/Submit");
            data.put("plainRequest", "<order id=\"7\"/>");
            BoCommunicator.sSendMsg(new RequestMsgData(data, "BCRemote", "ResponderRequest", null,
                BoCommunicator.BO_COMM_QOS_CERTIFIED, null), TracerFactory.getTracer("PrivateProcessBusTest"));
            XiNode job = (XiNode) jobs.poll(10, TimeUnit.SECONDS);
            assertNotNull("no job started: " + Arrays.toString(es.getConfigErrors()), job);
            String xml = XiSerializer.serialize(job);
            assertTrue(xml, xml.contains("Partner1"));
            assertTrue(xml, xml.contains("order id=\"7\""));

            BlockingQueue got = listen("AX.BC.inst1.BCRemote.RESPONDER.RESPONSE");
            B2BSendResponseActivity reply = new B2BSendResponseActivity();
            reply.setName("Send Response", "/Processes/Receive.process");
            reply.init(new ActivityContext(new EngineContext("engine1", true), false));
            reply.setConfigParms(starter, ra, new ProcessDefinitionContext("Receive"));
            reply.eval(new ProcessContext(3, "job3"), xml("<SendResponseInput xmlns='http://www.tibco.com/ns/ax/bc/BCRemote/aeschema'>"
                + "<BCResponderResponse><standardID>BCRemote</standardID><operationID>Order/1.0/Submit</operationID>"
                + "<closure>c1</closure></BCResponderResponse><body><stringData>&lt;ack/&gt;</stringData></body>"
                + "</SendResponseInput>").getParentNode());
            reply.destroy();
            TibrvMsg msg = (TibrvMsg) got.poll(10, TimeUnit.SECONDS);
            assertNotNull("no response published", msg);
            Map back = (Map) TransportFactory.sCreateRVBoTransport(false, msg.getAsBytes(), msg.getSendSubject(),
                TracerFactory.getTracer("PrivateProcessBusTest")).getMessage().getMessage();
            assertEquals("c1", back.get("closure"));
            assertEquals("<ack/>", back.get("plainRequest"));
        } finally {
            es.destroy();
        }
    }

    /**
     * J34/J20: a synchronous send-request activity publishes the request, the server's intake
     * (TransportFactory.sCreateRVBoTransport, as the host calls it) reads it, the server's
     * acknowledgement carries the closure back and resumes the job with the decoded response; a
     * synchronous request with no closure field is refused as the activity refuses it.
     */
    @Test
    public void sendRequestIsReadByTheServerAndGetsItsReply() throws Exception {
        String response = "<aeInfoList><name>BCInitiatorResponse</name><subject>INITIATOR.RESPONSE</subject><isFromBC>true</isFromBC>"
            + "<closureFld>closure</closureFld><aeSchemaDetails><rootElementName>InitiatorResponse</rootElementName></aeSchemaDetails></aeInfoList>"
            + "<opInfoList><name>Order/1.0/Submit</name><isNotify>false</isNotify></opInfoList>";
        String request = "<aeInfoList><name>BCInitiatorRequest</name><subject>INITIATOR.REQUEST</subject><isFromBC>false</isFromBC>"
            + "<payLoadFld>plainRequest</payLoadFld><aeSchemaDetails><rootElementName>InitiatorRequest</rootElementName></aeSchemaDetails></aeInfoList>";
        final BlockingQueue got = listen("AX.BC.inst1.BCRemote.INITIATOR.REQUEST");
        String ns = "http://www.tibco.com/ns/ax/bc/BCRemote/aeschema";
        XiNode input = xml("<SendRequestInput xmlns='" + ns + "'><BCInitiatorRequest><standardID>BCRemote</standardID>"
            + "<fromTp>Host1</fromTp><toTp>Partner1</toTp><operationID>Order/1.0/Submit</operationID></BCInitiatorRequest>"
            + "<body><stringData>&lt;order/&gt;</stringData></body></SendRequestInput>").getParentNode();
        String config = "<config><sharedB2BConfig>/BC.bcsc</sharedB2BConfig><operationName>Order/1.0/Submit</operationName>"
            + "<responseWaitTime>30</responseWaitTime></config>";

        B2BSendRequestActivity act = activity(project(request.replace("<payLoadFld>", "<closureFld>closure</closureFld><payLoadFld>") + response), config);
        ProcessContext pc = new ProcessContext(1, "job1");
        ActivityController ctl = new ActivityController(act, pc);
        pc.setActivityController(ctl);
        try {
            act.eval(pc, input);
            assertTrue(ctl.isPending());
            TibrvMsg msg = (TibrvMsg) got.poll(10, TimeUnit.SECONDS);
            assertNotNull("nothing published", msg);
            BCTrace trace = TracerFactory.getTracer("PrivateProcessBusTest");
            BoTransport in = TransportFactory.sCreateRVBoTransport(true, msg.getAsBytes(), msg.getSendSubject(), trace);
            Map req = (Map) in.getMessage().getMessage();
            assertEquals("BCRemote", in.getBusinessProtocol());
            assertEquals("Partner1", req.get("toTp"));
            assertEquals("<order/>", req.get("plainRequest"));

            // what OBBMHService sends back once the partner has the document
            HashMap ack = new HashMap();
            ack.put("standardID", "BCRemote");
            ack.put("operationID", "Order/1.0/Submit");
            ack.put("statusCode", "200");
            ack.put("statusMsg", "OK");
            ack.put("closure", req.get("closure"));
            BoCommunicator.sSendMsg(new RequestMsgData(ack, "BCRemote", "InitiatorResponse", null,
                BoCommunicator.BO_COMM_QOS_CERTIFIED, null), trace);
            String out = XiSerializer.serialize(ctl.waitForOutput(input));
            assertTrue(out, out.contains("<ns0:statusCode>200</ns0:statusCode>"));
        } finally {
            act.destroy();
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

    static B2BSendRequestActivity activity(RepoAgent ra, String config) throws Exception {
        B2BSendRequestActivity act = new B2BSendRequestActivity();
        act.setName("Send Request", "/Processes/Send.process");
        act.init(new ActivityContext(new EngineContext("engine1", true), false));
        act.setConfigParms(xml(config), ra, new ProcessDefinitionContext("Send"));
        return act;
    }

    public static BlockingQueue listen(String subject) throws Exception {
        final BlockingQueue got = new ArrayBlockingQueue(1);
        Tibrv.open();
        TibrvQueue q = new TibrvQueue();
        TibrvRvdTransport bo = new TibrvRvdTransport(sService, null, "tcp:localhost:" + sDaemon);
        new TibrvListener(q, new TibrvMsgCallback() {
            public void onMsg(TibrvListener l, TibrvMsg msg) {
                got.offer(msg);
            }
        }, bo, subject, null);
        new TibrvDispatcher(q);
        return got;
    }

    /** A project holding the shared configuration the designer saves for the BCRemote protocol. */
    static RepoAgent project(String messages) throws Exception {
        return project(sTmp, "<pptransport>Tibrv</pptransport><bc_service>" + sService + "</bc_service>"
            + "<bc_daemon>tcp:localhost:" + sDaemon + "</bc_daemon>"
            + "<bc_useReliableMessaging>Reliable</bc_useReliableMessaging><useNewApi>true</useNewApi>"
            + "<bc_prefix>AX.BC</bc_prefix><bc_installationName>inst1</bc_installationName>", messages);
    }

    static RepoAgent project(TemporaryFolder tmp, String transport, String messages) throws Exception {
        byte[] ae = RuntimeBootstrap.sGetInstance().getConfigHandle().getOperationStore()
            .getGrammarByName("BCRemote").getAeSchemaBytes();
        File project = tmp.newFolder();
        String cfg = "<config><bc_protocol>BCRemote</bc_protocol><identity>" + project.getName() + "</identity>"
            + transport + "<protocolInfo>"
            + "<schemaList><name>http://www.tibco.com/bw/ax/bc/ae/schema/guid/BCRemote</name><content>"
            + Base64.getEncoder().encodeToString(ae) + "</content><isCompressed>false</isCompressed></schemaList>"
            + messages + "</protocolInfo></config>";
        Files.write(new File(project, "BC.bcsc").toPath(), cfg.getBytes("UTF-8"));
        return new RepoAgent(project, "project", true, null, null);
    }

    static XiNode xml(String text) throws Exception {
        return XiParserFactory.newInstance().parse(new InputSource(new StringReader(text))).getFirstChild();
    }
}
