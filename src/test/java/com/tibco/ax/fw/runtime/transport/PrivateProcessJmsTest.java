package com.tibco.ax.fw.runtime.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.EngineContext;
import com.tibco.pe.plugin.EventContext;
import com.tibco.pe.plugin.EventSourceContext;
import com.tibco.pe.plugin.ProcessDefinitionContext;
import com.tibco.plugin.ax.bc.B2BResponderRequestEventSource;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiSerializer;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With the private-process channel of the interior server started by the launcher set to JMS (an
 * embedded broker), a partner's post that the server delivers to the private
 * process's queue starts a job of a responder-request process starter whose shared configuration
 * names the JMS transport.
 */
public class PrivateProcessJmsTest {

    static final String BROKER = "vm://privproc?broker.persistent=false&broker.useJmx=false";

    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @Test
    public void partnerPostStartsAProcessJob() throws Exception {
        // the server hands the private process a map in an object message: the client must trust it
        System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java.lang,java.util");
        InteriorServerFixture.server(sTmp.newFolder(), BROKER);
        RepoAgent ra = PrivateProcessBusTest.project(sTmp, "<pptransport>JMS</pptransport>"
            + "<jndiContextFactory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</jndiContextFactory>"
            + "<jndiContextURL>" + BROKER.replace("&", "&amp;") + "</jndiContextURL>"
            + "<queueCF>QueueConnectionFactory</queueCF><topicCF>TopicConnectionFactory</topicCF>"
            + "<jndiUserName/><jndiPassword/><jmsUserName/><jmsPassword/><jmsautocreatedest>true</jmsautocreatedest>"
            + "<bcjms_prefix>AX.BC</bcjms_prefix><bcjms_installationName>inst1</bcjms_installationName>",
            "<aeInfoList><name>BCResponderRequest</name><subject>RESPONDER.REQUEST</subject><isFromBC>true</isFromBC>"
            + "<operationIDFld>operationID</operationIDFld><payLoadFld>plainRequest</payLoadFld>"
            + "<aeSchemaDetails><rootElementName>ResponderRequest</rootElementName></aeSchemaDetails></aeInfoList>"
            + "<opInfoList><name>BC/1.0/Notify</name><isNotify>true</isNotify></opInfoList>");
        final BlockingQueue jobs = new ArrayBlockingQueue(1);
        B2BResponderRequestEventSource es = new B2BResponderRequestEventSource();
        es.setName("Receive Request", "/Processes/Receive.process");
        es.init(new EventSourceContext(new EngineContext("engine1", true), false, new EventSourceContext.JobStarter() {
            public void start(XiNode data, EventContext ec) {
                jobs.offer(data);
            }
        }));
        es.setConfigParms(PrivateProcessBusTest.xml("<config><sharedB2BConfig>/BC.bcsc</sharedB2BConfig>"
            + "<operationName>BC/1.0/Notify</operationName></config>"), ra, new ProcessDefinitionContext("Receive"));
        es.activate();
        try {
            assertEquals(200, InteriorServerFixture.postToLauncher(InteriorServerFixture.PARTNER,
                InteriorServerFixture.PARTNER_PASSWORD).getResponseCode());
            XiNode job = (XiNode) jobs.poll(20, TimeUnit.SECONDS);
            assertNotNull("no job started: " + Arrays.toString(es.getConfigErrors()), job);
            String xml = XiSerializer.serialize(job);
            assertTrue(xml, xml.contains(InteriorServerFixture.PARTNER));
        } finally {
            es.destroy();
        }
    }
}
