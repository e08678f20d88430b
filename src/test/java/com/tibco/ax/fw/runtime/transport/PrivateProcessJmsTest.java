package com.tibco.ax.fw.runtime.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.TransportFactory;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.EngineContext;
import com.tibco.pe.plugin.EventContext;
import com.tibco.pe.plugin.EventSourceContext;
import com.tibco.pe.plugin.ProcessDefinitionContext;
import com.tibco.plugin.ax.bc.B2BResponderRequestEventSource;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiSerializer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J19, J20 and J35 over JMS (an embedded broker): with the private-process channel set to JMS,
 * the server puts a ResponderRequest on its queue (named without the protocol), the server's
 * JMS intake reads what the engine's JMS receiver hands it, and a process starter gets a job.
 */
public class PrivateProcessJmsTest {

    static final String BROKER = "vm://privproc?broker.persistent=false&broker.useJmx=false";

    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @BeforeClass
    public static void startBmh() throws Exception {
        // the server hands the back office a map in an object message: the client must trust it
        System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java.lang,java.util");
        IRepository r = PrivateProcessBusTest.install(sTmp);
        IServerInfo si = PrivateProcessBusTest.editServerInfo(r);
        si.getIntercomponentsInfo().setPrivProcType(BCTransportType.JMS);
        IJmsTransport jms = (IJmsTransport) si.getIntercomponentsInfo().getBmhOutToPrivProc(BCTransportType.JMS);
        jms.setJndiContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        jms.setJndiContextUrl(BROKER);
        jms.setQueueConnFactory("QueueConnectionFactory");
        jms.setTopicConnFactory("TopicConnectionFactory");
        PrivateProcessBusTest.startBmh(r, false);
    }

    @AfterClass
    public static void stop() {
        RuntimeBootstrap.sShutdown(TracerFactory.getTracer("PrivateProcessJmsTest"));
    }

    @Test
    public void responderRequestGoesToItsQueue() throws Exception {
        ActiveMQConnection c = (ActiveMQConnection) new ActiveMQConnectionFactory(BROKER).createConnection();
        c.start();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // JMS destinations name no protocol: prefix.installation.suffix (the palette's neutral subject)
            MessageConsumer bo = s.createConsumer(s.createQueue("AX.BC.inst1.RESPONDER.REQUEST"));
            HashMap data = new HashMap();
            data.put("standardID", "BCRemote");
            data.put("operationID", "Order/1.0/Submit");
            data.put("plainRequest", "<order/>");
            BCTrace trace = TracerFactory.getTracer("PrivateProcessJmsTest");
            BoCommunicator.sSendMsg(new RequestMsgData(data, "BCRemote", "ResponderRequest", null,
                BoCommunicator.BO_COMM_QOS_CERTIFIED, null), trace);
            ObjectMessage m = (ObjectMessage) bo.receive(10000);
            assertNotNull("nothing on the queue", m);
            assertEquals("BCRemote", m.getJMSType());
            assertEquals("Order/1.0/Submit", m.getStringProperty("operationID"));

            // the engine's JMS receiver output, as the host hands it to the intake
            String ns = "http://www.tibco.com/namespaces/tnt/plugins/jms";
            XiNode out = XiFactoryFactory.newInstance().createElement(ExpandedName.makeName(ns, "ActivityOutput"));
            XiNode headers = out.appendElement(ExpandedName.makeName("JMSHeaders"));
            headers.appendElement(ExpandedName.makeName("JMSCorrelationID"), String.valueOf(m.getJMSCorrelationID()));
            headers.appendElement(ExpandedName.makeName("JMSDeliveryMode"), "PERSISTENT");
            XiNode root = XiFactoryFactory.newInstance().createDocument();
            root.appendChild(out);
            BoTransport in = TransportFactory.sCreateJMSBoTransport(true, root, (Serializable) m.getObject(), trace);
            assertEquals("BCRemote", in.getBusinessProtocol());
            assertEquals("<order/>", ((Map) in.getMessage().getMessage()).get("plainRequest"));
        } finally {
            c.close();
        }
    }
    /** J35 over JMS: the delivery starts a job of a responder-request process starter. */
    @Test
    public void responderRequestStartsAProcessJob() throws Exception {
        RepoAgent ra = PrivateProcessBusTest.project(sTmp, "<pptransport>JMS</pptransport>"
            + "<jndiContextFactory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</jndiContextFactory>"
            + "<jndiContextURL>" + BROKER.replace("&", "&amp;") + "</jndiContextURL>"
            + "<queueCF>QueueConnectionFactory</queueCF><topicCF>TopicConnectionFactory</topicCF>"
            + "<jndiUserName/><jndiPassword/><jmsUserName/><jmsPassword/><jmsautocreatedest>true</jmsautocreatedest>"
            + "<bcjms_prefix>AX.BC</bcjms_prefix><bcjms_installationName>inst1</bcjms_installationName>",
            "<aeInfoList><name>BCResponderRequest</name><subject>RESPONDER.REQUEST</subject><isFromBC>true</isFromBC>"
            + "<operationIDFld>operationID</operationIDFld><payLoadFld>plainRequest</payLoadFld>"
            + "<aeSchemaDetails><rootElementName>ResponderRequest</rootElementName></aeSchemaDetails></aeInfoList>"
            + "<opInfoList><name>Order/1.0/Submit</name><isNotify>true</isNotify></opInfoList>");
        final BlockingQueue jobs = new ArrayBlockingQueue(1);
        B2BResponderRequestEventSource es = new B2BResponderRequestEventSource();
        es.setName("Receive Request", "/Processes/Receive.process");
        es.init(new EventSourceContext(new EngineContext("engine1", true), false, new EventSourceContext.JobStarter() {
            public void start(XiNode data, EventContext ec) {
                jobs.offer(data);
            }
        }));
        es.setConfigParms(PrivateProcessBusTest.xml("<config><sharedB2BConfig>/BC.bcsc</sharedB2BConfig>"
            + "<operationName>Order/1.0/Submit</operationName></config>"), ra, new ProcessDefinitionContext("Receive"));
        es.activate();
        try {
            HashMap data = new HashMap();
            data.put("standardID", "BCRemote");
            data.put("fromTp", "Partner1");
            data.put("operationID", "Order/1.0/Submit");
            data.put("plainRequest", "<order/>");
            BoCommunicator.sSendMsg(new RequestMsgData(data, "BCRemote", "ResponderRequest", null,
                BoCommunicator.BO_COMM_QOS_CERTIFIED, null), TracerFactory.getTracer("PrivateProcessJmsTest"));
            XiNode job = (XiNode) jobs.poll(10, TimeUnit.SECONDS);
            assertNotNull("no job started: " + Arrays.toString(es.getConfigErrors()), job);
            String xml = XiSerializer.serialize(job);
            assertTrue(xml, xml.contains("Partner1"));
        } finally {
            es.destroy();
        }
    }
}
