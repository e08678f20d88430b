package com.tibco.ax.fw.runtime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With the private-process channel set to JMS (an embedded broker), a
 * request that the private process sends to the server's INITIATOR.REQUEST queue is taken by the
 * interior server's JMS intake through the outbound BMH service and posted by the outbound MSH
 * service to the partner's HTTP receiver; a partner's post to the server's
 * port is delivered to the private process's RESPONDER.REQUEST queue.
 */
public class OutboundJmsFlowTest {

    static final String BROKER = "vm://launcher?broker.persistent=false&broker.useJmx=false";

    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // the private process sends a map in an object message: the server's client must trust it
        System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java.lang,java.util");
        InteriorServerFixture.server(sTmp.getRoot(), BROKER);
    }

    @Test
    public void jmsRequestIsPostedToThePartner() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
        HttpServer partner = HttpServer.create(new InetSocketAddress("localhost", InteriorServerFixture.PARTNER_HTTP_PORT), 0);
        partner.createContext("/", ex -> {
            String got = ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                + new String(OutboundFlowTest.readAll(ex.getRequestBody()), "UTF-8");
            ex.sendResponseHeaders(200, -1);
            ex.close();
            received.add(got);
        });
        partner.start();
        Connection c = new ActiveMQConnectionFactory(BROKER).createConnection();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            HashMap data = new HashMap();
            data.put("standardID", InteriorServerFixture.PROTOCOL);
            data.put("fromTp", InteriorServerFixture.HOST);
            data.put("toTp", InteriorServerFixture.PARTNER);
            data.put("operationID", "BC/1.0/Notify");
            data.put("plainRequest", new String(InteriorServerFixture.PAYLOAD));
            // as the palette's queue sender sends it: the map, the protocol as its type, no correlation
            ObjectMessage m = s.createObjectMessage(data);
            m.setJMSType(InteriorServerFixture.PROTOCOL);
            m.setJMSCorrelationID("global");
            s.createProducer(s.createQueue("AX.BC.inst1.INITIATOR.REQUEST")).send(m);
            assertEquals("POST /edi " + new String(InteriorServerFixture.PAYLOAD), received.poll(20, TimeUnit.SECONDS));
        } finally {
            c.close();
            partner.stop(0);
        }
    }

    @Test
    public void partnerPostReachesThePrivateProcessQueue() throws Exception {
        ActiveMQConnection c = (ActiveMQConnection) new ActiveMQConnectionFactory(BROKER).createConnection();
        c.start();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer bo = s.createConsumer(s.createQueue("AX.BC.inst1.RESPONDER.REQUEST"));
            assertEquals(200, InteriorServerFixture.postToLauncher(InteriorServerFixture.PARTNER,
                InteriorServerFixture.PARTNER_PASSWORD).getResponseCode());
            ObjectMessage m = (ObjectMessage) bo.receive(20000);
            assertNotNull("nothing on the queue", m);
            assertEquals(InteriorServerFixture.PROTOCOL, m.getJMSType());
            Map data = (Map) m.getObject();
            assertEquals(InteriorServerFixture.PARTNER, data.get("fromTp"));
            assertEquals(new String(InteriorServerFixture.PAYLOAD), data.get("plainRequest"));
        } finally {
            c.close();
        }
    }
}
