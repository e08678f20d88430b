package com.tibco.ax.fw.runtime.outbound.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.impl.om.OmProxyInfo;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.OpExecutionController;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.ServiceFactory;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * J21: the outbound service of the running server packages a message for the partner and posts
 * it to the partner's HTTP receiver its binding names, and takes the reply; the HTTP transport
 * posts directly and through an HTTP, a SOCKS4 and a SOCKS5 proxy; a refused connection is
 * retried as the transport's retry count and interval say, answered once the partner is up and
 * reported once the retries are spent.
 */
public class HTTPTransportTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        InteriorServerFixture.server(sTmp.getRoot());
    }

    private HttpServer mPartner;
    private final BlockingQueue<String> mReceived = new ArrayBlockingQueue<String>(10);

    @Before
    public void partner() throws Exception {
        mPartner = partner(0);
    }

    /** The partner's HTTP receiver: takes the post and answers "received". */
    private HttpServer partner(int port) throws IOException {
        HttpServer partner = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        partner.createContext("/", ex -> {
            mReceived.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(readAll(ex.getRequestBody()), "UTF-8"));
            byte[] reply = "received".getBytes("UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        partner.start();
        return partner;
    }

    @After
    public void stop() {
        mPartner.stop(0);
    }

    @Test
    public void postsDirectlyToPartner() throws Exception {
        Service svc = new Service();
        HttpConfigWrapper cfg = new HttpConfigWrapper("http://localhost:" + mPartner.getAddress().getPort() + "/in");
        new HTTPTransport(cfg, new MessageData("hello partner".getBytes("UTF-8")), svc, "s1", trace()).send(trace());
        SyncReply reply = svc.reply();
        assertEquals(reply.getStatusMsg(), "200", reply.getStatusCode());
        assertTrue(new String(reply.getReplyMsg().getMsgAsBytes(), "UTF-8").endsWith("\r\n\r\nreceived"));
        assertEquals("POST /in hello partner", mReceived.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void sentByOutboundServiceToPartner() throws Exception {
        HttpServer partner = partner(InteriorServerFixture.PARTNER_HTTP_PORT);
        try {
            // the host's message to the partner, in the context of one the partner sent
            IBMSHService ib = InteriorServerFixture.receive(InteriorServerFixture.post(InteriorServerFixture.PARTNER_PASSWORD));
            OBMessageContext ctx = new OBMessageContext((IBMessageContext) ib.getMessageContext(),
                new MessageData("<ack/>".getBytes("UTF-8")));
            ctx.setOperationID("BC/1.0/Notify");
            OBMSHService ob = ServiceFactory.sCreateOBMSHService(ctx, 2L, "Sender");
            assertEquals("HTTP", ob.getOBMSType());
            ob.preProcessor();
            ob.processor();
            assertEquals("POST /edi <ack/>", mReceived.poll(5, TimeUnit.SECONDS));
            // the host's process: postProcessor again on the response thread, then the reply
            ob.postProcessor();
            assertEquals(RuntimeConstants.HINT_LOOP, ob.getHintsForOp("postProcessor"));
            ob.postProcessor();
            assertEquals(RuntimeConstants.HINT_CONTINUE, ob.getHintsForOp("postProcessor"));
            assertEquals("200", ob.getSyncReply().getStatusCode());
        } finally {
            partner.stop(0);
        }
    }

    @Test
    public void postsThroughHttpAndSocksProxies() throws Exception {
        String target = "http://localhost:" + mPartner.getAddress().getPort() + "/in";
        BlockingQueue<String> seen = new ArrayBlockingQueue<String>(10);
        HttpServer httpProxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        httpProxy.createContext("/", ex -> {
            seen.add(ex.getRequestURI().toString());
            HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(ex.getRequestMethod());
            c.setDoOutput(true);
            c.getOutputStream().write(readAll(ex.getRequestBody()));
            byte[] body = readAll(c.getInputStream());
            ex.sendResponseHeaders(c.getResponseCode(), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        httpProxy.start();
        ServerSocket socks = new ServerSocket(0);
        new Thread(() -> socks(socks, seen)).start();
        try {
            for (Object[] proxy : new Object[][] { { BCProxyType.HTTP, httpProxy.getAddress().getPort() },
                                                   { BCProxyType.SOCKS4, socks.getLocalPort() },
                                                   { BCProxyType.SOCKS5, socks.getLocalPort() } }) {
                OmProxyInfo pi = new OmProxyInfo();
                pi.setProxyFlavor((BCProxyType) proxy[0]);
                pi.setHost("localhost");
                pi.setPort(String.valueOf(proxy[1]));
                pi.setUsername("gw");
                pi.setPassword("pw");
                HttpConfigWrapper cfg = new HttpConfigWrapper(target);
                cfg.setProxyInfo(pi);
                Service svc = new Service();
                new HTTPTransport(cfg, new MessageData("via proxy".getBytes("UTF-8")), svc, "s1", trace()).send(trace());
                assertEquals(svc.reply().getStatusMsg(), "POST /in via proxy", mReceived.poll(5, TimeUnit.SECONDS));
            }
            assertEquals(target, seen.poll());
            assertEquals("gw 127.0.0.1:" + mPartner.getAddress().getPort(), seen.poll());
            assertEquals("gw:pw localhost:" + mPartner.getAddress().getPort(), seen.poll());
        } finally {
            httpProxy.stop(0);
            socks.close();
        }
    }

    /**
     * A SOCKS proxy: version 4 (user id, IPv4 address) or 5 (RFC 1928/1929: user/password,
     * host name), CONNECT only, then relays; it notes the credentials and destination.
     */
    private static void socks(ServerSocket server, BlockingQueue<String> seen) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> socks(client, seen)).start();
            } catch (IOException e) {
                // the test ends the proxy by closing it
            }
        }
    }

    private static void socks(Socket client, BlockingQueue<String> seen) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String who;
            String host;
            int port;
            if (in.readUnsignedByte() == 4) {
                in.readUnsignedByte();
                port = in.readUnsignedShort();
                byte[] ip = new byte[4];
                in.readFully(ip);
                StringBuilder user = new StringBuilder();
                for (int b; (b = in.readUnsignedByte()) != 0;) {
                    user.append((char) b);
                }
                who = user.toString();
                host = java.net.InetAddress.getByAddress(ip).getHostAddress();
                out.write(new byte[] { 0, 90, 0, 0, 0, 0, 0, 0 });
            } else {
                in.readFully(new byte[in.readUnsignedByte()]);
                out.write(new byte[] { 5, 2 });
                in.readUnsignedByte();
                byte[] user = new byte[in.readUnsignedByte()];
                in.readFully(user);
                byte[] pass = new byte[in.readUnsignedByte()];
                in.readFully(pass);
                out.write(new byte[] { 1, 0 });
                in.readFully(new byte[3]);
                byte[] name = new byte[in.readUnsignedByte() == 3 ? in.readUnsignedByte() : 0];
                in.readFully(name);
                port = in.readUnsignedShort();
                who = new String(user) + ":" + new String(pass);
                host = new String(name);
                out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
            }
            seen.add(who + " " + host + ":" + port);
            Socket t = new Socket(host, port);
            new Thread(() -> pipe(client, t)).start();
            pipe(t, client);
        } catch (IOException e) {
            // the connection ended
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                to.getOutputStream().write(buf, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    @Test
    public void refusedConnectionRetriedThenReported() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Service svc = new Service();
        HttpConfigWrapper cfg = new HttpConfigWrapper("http://localhost:" + port + "/in");
        cfg.setRetryCount(2);
        cfg.setRetryInterval(1);
        long start = System.currentTimeMillis();
        new HTTPTransport(cfg, new MessageData("x".getBytes("UTF-8")), svc, "s1", trace()).send(trace());
        SyncReply reply = svc.reply();
        assertEquals("error", reply.getConfirmationID());
        assertTrue(reply.getStatusMsg(), reply.getStatusMsg().startsWith("Failed to connect to localhost:" + port));
        assertEquals(TransportErrorHint.HINT_ERROR_ESTABLISH, reply.getTransportErrorHint());
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals(1, svc.mCalls);
    }

    @Test
    public void refusedConnectionRetriedUntilPartnerAnswers() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Service svc = new Service();
        HttpConfigWrapper cfg = new HttpConfigWrapper("http://localhost:" + port + "/in");
        cfg.setRetryCount(2);
        cfg.setRetryInterval(1);
        new HTTPTransport(cfg, new MessageData("later".getBytes("UTF-8")), svc, "s1", trace()).send(trace());
        HttpServer late = partner(port);
        try {
            assertEquals("200", svc.reply().getStatusCode());
            assertEquals("POST /in later", mReceived.poll(5, TimeUnit.SECONDS));
        } finally {
            late.stop(0);
        }
    }

    public static BCTrace trace() {
        return TracerFactory.getTracer("HTTPTransportTest");
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The outbound service's side: takes the reply the transport hands on. */
    public static class Service implements OpExecutionController {
        final BlockingQueue<Object> mReplies = new ArrayBlockingQueue<Object>(10);
        volatile int mCalls;

        public boolean proceedExecution(String opName, int state, Object ctx) {
            mCalls++;
            mReplies.add(ctx);
            return true;
        }

        public SyncReply createDefaultSyncReply(String code, String msg, BCTrace t) {
            return new SyncReply(code, msg, (String) null, null);
        }

        public SyncReply createDefaultErrorSyncReply(String code, String msg, BCTrace t) {
            return new SyncReply(code, msg, "error", null);
        }

        public SyncReply createDefaultErrorSyncReply(String msg, BCTrace t) {
            return createDefaultErrorSyncReply("300", msg, t);
        }

        public SyncReply reply() throws InterruptedException {
            Object r = mReplies.poll(15, TimeUnit.SECONDS);
            assertNotNull("no reply", r);
            return (SyncReply) r;
        }
    }
}
